/*
 * Base cheat holding a code string; load stores it but leaves it disabled and invalid.
 */
package com.dalbenor.emulib;

public class Cheat 
{
    protected boolean enabled = false;
    protected boolean valid = false;
    protected String code = null;

    public boolean isValid() { return (valid); }
    public boolean load(String code) { this.code=code; return (enabled=valid=false); }
    @Override
    public String toString() { return (code); }
}
