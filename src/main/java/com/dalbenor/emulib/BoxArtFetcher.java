/*
 * Fetches cover images for ROM files and saves each one as "<rom>.box" beside the ROM, or under a
 * fallback folder when that spot cannot be written. A single background thread drains a request
 * queue filled by queueBoxArt and works through one request every two seconds. It downloads only
 * while Wi-Fi is connected and reports the saved path, or null, to each request's Handler. Each
 * download asks a lookup service for an image URL built from the game ID and a cleaned title,
 * copies the image, and scales it in place to 256 pixels wide. clearQueue drops pending work, and
 * stopWorker ends the thread and waits for it.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.LinkedList;

class BoxArtFetcher {
    private Activity activity;
    /**
     * Shared between callers and the worker thread, and also used as the monitor for wait/notify;
     * every access is inside synchronized(queue).
     */
    private LinkedList<BoxArtRequest> queue;
    private String fallbackDir;

    /**
     * Set to null by stopWorker to tell the loop to exit; the loop checks it after each wake-up.
     */
    private Thread worker;

    private class BoxArtRequest {
        public String  romPath;
        public String  gameId;
        public String  searchTitle;
        public Handler handler;

        public BoxArtRequest(String romPath, String gameId, String searchTitle, Handler handler) {
            this.romPath = romPath;
            this.gameId = gameId;
            this.searchTitle = searchTitle;
            this.handler = handler;
        }
    }

    public BoxArtFetcher(Activity activity, String fallbackDir) {
        this.activity = activity;
        this.fallbackDir = fallbackDir;
        this.queue  = new LinkedList<BoxArtRequest>();
        this.worker = new Thread() {
            public void run() {
                while (BoxArtFetcher.this.worker != null) {
                    BoxArtRequest request;
                    Log.i("emulib", "BoxArt: WAITING...");

                    synchronized(BoxArtFetcher.this.queue) {
                        // Waits only when the queue is empty, so a request added before the worker
                        // reached this point is not missed. An interrupt from clearQueue or
                        // stopWorker ends the wait early.
                        if (BoxArtFetcher.this.queue.isEmpty()) {
                            try {
                                BoxArtFetcher.this.queue.wait();
                            } catch(Exception e) {
                            }
                        }
                    }

                    if (BoxArtFetcher.this.worker == null)
                        break;

                    Log.i("emulib", "BoxArt: WORKING...");
                    while (true) {
                        synchronized(BoxArtFetcher.this.queue) {
                            request = BoxArtFetcher.this.queue.poll();
                        }
                        if (request == null)
                            break;

                        // Without Wi-Fi the request still completes, with a null path passed to
                        // its handler.
                        boolean result = AppSettings.isWifiConnected(BoxArtFetcher.this.activity) ?
                                            BoxArtFetcher.this.fetchBoxArt(BoxArtFetcher.this.activity, request.romPath, request.gameId, request.searchTitle) : false;

                        // Art that could not be saved beside the ROM went to the fallback folder.
                        File box = new File(request.romPath + ".box");
                        // The path is rebuilt here because downloadBoxArt may have written into
                        // fallbackDir instead of beside the ROM.
                        if (!box.exists() && BoxArtFetcher.this.fallbackDir != null)
                            box = new File(BoxArtFetcher.this.fallbackDir + "/" + box.getName());

                        if (request.handler != null)
                            request.handler.sendMessage(request.handler.obtainMessage(0,0,0, result ? box.getPath() : null));

                        // The two-second pause separates requests. An interrupt from clearQueue
                        // ends the pause and leaves the inner loop, so the worker goes back to
                        // waiting.
                        try {
                            sleep(2000);
                        } catch(Exception e) {
                            break;
                        }
                    }
                }

                Log.i("emulib", "BoxArt: DONE.");
            }
        };

        this.worker.start();
    }

    /**
     * destName and originalName may be the same file, because the image is fully decoded before
     * the output is opened. The height keeps the aspect ratio, so a 512x700 image becomes 256x350.
     * A write failure deletes destName.
     */
    public static boolean scaleBoxArt(String destName, String originalName) {
        FileOutputStream out;
        File newFile = new File(destName);
        Bitmap boxart = BitmapFactory.decodeFile(originalName);
        Bitmap scaled;

        if (boxart == null)
            return false;

        scaled = Bitmap.createScaledBitmap(boxart, 256, boxart.getHeight() * 256 / boxart.getWidth(), true);

        if (scaled == null) {
            boxart.recycle();
            return false;
        }

        boolean result = true;

        try {
            out = new FileOutputStream(newFile, false);
            // PNG is lossless, so the quality argument of 0 does not reduce image quality.
            scaled.compress(Bitmap.CompressFormat.PNG, 0, out);
            out.close();
        } catch(Exception e) {
            Log.i("emulib", "BoxArt:Scale(): " + e.toString());
            result = false;
            newFile.delete();
        }

        boxart.recycle();
        scaled.recycle();

        return result;
    }

    public String searchBoxArt(Context context, String id, String titleName) {
        String  url;

        // For IDs starting with "GBA-" the last character is replaced with "x".
        if (id != null) {
            if (id.startsWith("GBA-"))
                id = id.replaceAll(".$", "x");
        }

        if (titleName != null && !titleName.equals("")) {
            // Parenthesized parts are dropped, runs of non-alphanumerics become single spaces, and
            // whitespace runs become "+". For example, "Tetris" with a "GB-" ID ends up as
            // "Tetris+GameBoy+box" and is sent lowercased.
            titleName = titleName.replaceAll("\\(.*?\\)", " ").replaceAll("[^A-Za-z0-9]+", " ").replaceAll("\\s+", "+");

            if (id != null) {
                if (id.startsWith("GB-"))
                    titleName += "+GameBoy";
                else if (id.startsWith("GBA-"))
                    titleName += "+GBA";
                else if (id.startsWith("NES-"))
                    titleName += "+NES";
                else if (id.startsWith("SMS-"))
                    titleName += "+MasterSystem";
                else if (id.startsWith("GG-"))
                    titleName += "+GameGear";
                else {
                    // IDs with none of the listed prefixes get a platform word chosen by a
                    // substring of the app's package name, or no platform word if none matches.
                    String  pkg = this.activity.getPackageName();

                    if (pkg.contains("colem"))
                        titleName += "+Coleco";
                    else if (pkg.contains("fmsx"))
                        titleName += "+MSX";
                    else if (pkg.contains("speccy"))
                        titleName += "+Sinclair";
                }
            }

            titleName += "+box";
        }

        try {
            // The service answers with the image URL on its first line. An empty line is treated
            // the same as no result.
            URL request = new URL("http://www.boxart.example/boxart/?id=" + id + ((titleName != null && !titleName.equals("")) ? "&name=" + titleName.toLowerCase() : ""));

            try (BufferedReader in = new BufferedReader(new InputStreamReader(request.openStream()))) {
                url = in.readLine();
            }

            if (url != null && url.equals(""))
                url = null;

            Log.i("emulib", "BoxArt: Requested " + request.toString());
        } catch(Exception e) {
            url = null;
            Log.i("emulib", "BoxArt:Search(): " + e.toString());
        }

        return url;
    }

    public void clearQueue() {
        Log.i("emulib", "BoxArt: Clearing queue.");
        synchronized(this.queue) {
            this.queue.clear();
        }
        // Interrupting the worker cuts short its two-second pause or its wait; it does not end the
        // thread, because worker is still set.
        this.worker.interrupt();
    }

    public boolean fetchBoxArt(Context context, String path, String gameId, String title) {
        return downloadBoxArt(context, path, gameId, title, false);
    }

    /**
     * Returns true without any network access when art already exists beside the ROM and overwrite
     * is false. Missing IDs and titles are filled in first from the file's contents, then from the
     * title lookup, and finally from the file name.
     */
    public boolean downloadBoxArt(Context context, String path, String gameId, String title, boolean overwrite) {
        File boxart = new File(path + ".box");

        if (boxart.exists() && !overwrite)
            return true;

        // Extract the game ID from the file.
        if (gameId == null)
            gameId = FileInfo.getGameId(path);

        // Look up the title by game ID.
        if (title == null)
            title = ((gameId != null) ? FileInfo.getGameTitle(context, gameId) : null);

        // Attempt to reconstruct title from file name if it was not provided.
        if (title == null) {
            // Strips the extension and folders, then splits words. For example,
            // "/sdcard/roms/SuperMario2.nes" becomes "SuperMario2", then "Super Mario2", then
            // "Super Mario 2".
            title = path.replaceAll("\\..*$", "")
                        .replaceAll("^.*/", "")
                        .replaceAll("[^A-Za-z0-9]+"," ")
                        .replaceAll("([a-z0-9])([A-Z])", "$1 $2")
                        .replaceAll("([A-Za-z])([0-9])", "$1 $2");
        }

        Log.i("emulib", "BoxArt: Searching for " + gameId + " / '" + title + "'...");
        // No search is made without a game ID, so only files with an ID can get art.
        String url = (gameId == null || title == null) ? null : searchBoxArt(context, gameId, title);

        if (url == null) {
            Log.i("emulib", "BoxArt: Search for " + gameId + " / '" + title + "' failed.");
            return false;
        }

        Log.i("emulib", "BoxArt: Downloading " + url + "...");

        int bytes = 0;

        try (InputStream in = AppSettings.openHttpStream(url)) {
            OutputStream out;
            byte[] buffer = new byte[4096];
            int n;

            try {
                out = new FileOutputStream(boxart);
            } catch(FileNotFoundException e) {
                // When the ROM's folder cannot be written, the file is saved under the same name
                // in fallbackDir; without a fallback the error goes to the catch below.
                if (this.fallbackDir == null)
                    throw e;

                boxart = new File(this.fallbackDir + "/" + boxart.getName());
                out = new FileOutputStream(boxart);
            }

            try {
                while ((n = in.read(buffer, 0, buffer.length)) > 0) {
                    out.write(buffer, 0, n);
                    bytes += n;
                }
            } finally {
                out.close();
            }
        } catch(Exception e) {
            Log.i("emulib", "BoxArt:Download(): " + e.toString());
            // A partly written image is deleted so that a later call does not treat it as existing
            // art.
            boxart.delete();
            return false;
        }

        // Fail if nothing was transferred.
        Log.i("emulib", "BoxArt: Downloaded " + bytes + " bytes from " + url);

        // An empty response leaves a zero-length file, which is deleted so the request counts as
        // failed.
        if (bytes <= 0) {
            boxart.delete();
            return false;
        }

        // Scale down to 256 pixels wide.
        return BoxArtFetcher.scaleBoxArt(boxart.getAbsolutePath(), boxart.getAbsolutePath());
    }

    public boolean queueBoxArt(String path, String gameId, String title, Handler handler) {
        // Art already beside the ROM is reported at once on the caller's handler without queueing.
        // The message uses what 0 and the path as obj, the same shape the worker sends.
        if (new File(path + ".box").exists()) {
            if (handler != null)
                handler.sendMessage(handler.obtainMessage(0,0,0,path + ".box"));

            return true;
        }

        synchronized(this.queue) {
            // A ROM already waiting in the queue is not added twice; the second caller's handler
            // is not recorded and gets no message.
            for (BoxArtRequest r : queue)
                if (path.equals(r.romPath))
                    return true;

            Log.i("emulib", "BoxArt: Queueing " + gameId + " / '" + path + "'...");

            if (!queue.add(new BoxArtRequest(path, gameId, title, handler)))
                return false;

            // Wakes the worker if it is blocked in wait on an empty queue.
            this.queue.notify();
        }

        return true;
    }

    public void stopWorker() {
        Thread t = this.worker;
        // worker is cleared before the interrupt so the loop sees null after waking and exits
        // rather than waiting again.
        this.worker = null;
        synchronized(this.queue) {
            this.queue.clear();
        }
        t.interrupt();

        try {
            // join can block until a download in progress returns, since interrupt does not stop
            // network reads.
            t.join();
        } catch(Exception e) {
        }
    }
}
