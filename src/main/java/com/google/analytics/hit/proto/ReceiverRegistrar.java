/*
 * Defines nine nano protobuf message classes as nested types, each a set of public mutable fields
 * with constructor defaults plus value-based equals and hashCode. A Container holds Tag entries
 * and one Resource; a Tag holds a TypeSystem.Value condition and a RuleSet; a RuleSet holds
 * TypeSystem.Value arrays and local Value entries; a Resource holds Pair, Binding and Schema
 * arrays and one Condition. equals and hashCode descend through these nested messages and also
 * cover the inherited unknownFieldData. The only static state is each type's zero-length EMPTY
 * array.
 */
package com.google.analytics.hit.proto;

import com.google.analytics.midtier.proto.containertag.TypeSystem;
import com.google.tagmanager.protobuf.nano.ExtendableMessageNano;
import com.google.tagmanager.protobuf.nano.WireFormatNano;

import java.util.Arrays;

public interface ReceiverRegistrar {
    /**
     * Top-level message of this group: a list of Tag entries, one optional Resource config and an
     * identifier string.
     */
    static final class Container extends ExtendableMessageNano {
        /**
         * Zero-length array that can serve as the empty value of any Container[] field.
         */
        public static final Container[] EMPTY = new Container[0];
        public Tag[] tags;
        public Resource config;
        public String containerId;

        /**
         * Arrays start as shared empty arrays, strings as empty strings, and message fields as
         * null, which equals and hashCode treat as absent.
         */
        public Container() {
            this.tags = Tag.EMPTY;
            this.config = null;
            this.containerId = "";
        }

        /**
         * Returns false for null and for any non-Container, true for the same reference, then
         * compares tags, config, containerId and unknownFieldData in that order, stopping at the
         * first difference.
         */
        @Override
        public final boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (this == o) {
                return true;
            }
            if (!(o instanceof Container)) {
                return false;
            }
            Container c = (Container) o;
            // Arrays.equals compares length and each element with its equals, in order, so
            // reordered tags make two containers unequal, and a null array equals only another
            // null array, never an empty one.
            if (!Arrays.equals(this.tags, c.tags)) {
                return false;
            }
            // Two null configs match, null against non-null does not, and otherwise
            // Resource.equals decides.
            if (this.config == null) {
                if (c.config != null) {
                    return false;
                }
            } else if (!this.config.equals(c.config)) {
                return false;
            }
            if (this.containerId == null) {
                if (c.containerId != null) {
                    return false;
                }
            } else if (!this.containerId.equals(c.containerId)) {
                return false;
            }
            // The inherited unknownFieldData takes part too, so containers with equal known fields
            // but different unknown field data are not equal.
            if (this.unknownFieldData == null) {
                if (c.unknownFieldData != null) {
                    return false;
                }
            } else if (!this.unknownFieldData.equals(c.unknownFieldData)) {
                return false;
            }
            return true;
        }

        /**
         * A 31-multiplier fold over the same fields equals uses, so equal containers always hash
         * alike; int overflow simply wraps. For empty tags, null config, empty id and null
         * unknownFieldData the value is 17 * 31^3 = 506447.
         */
        @Override
        public int hashCode() {
            int i;
            int i2 = 0;
            // A null tags array seeds 527 (17 * 31) while an empty one seeds 17, mirroring equals,
            // which also tells null and empty apart.
            if (this.tags == null) {
                i = 527;
            } else {
                i = 17;
                for (int i3 = 0; i3 < this.tags.length; i3++) {
                    // Null elements contribute 0; Arrays.equals likewise accepts null elements.
                    i = (i * 31) + (this.tags[i3] == null ? 0 : this.tags[i3].hashCode());
                }
            }
            // Folds config and containerId, then multiplies once more to make room for
            // unknownFieldData's hash, which is added last and is 0 when null.
            i = (((i * 31) + (this.config == null ? 0 : this.config.hashCode())) * 31
                    + (this.containerId == null ? 0 : this.containerId.hashCode())) * 31;
            if (this.unknownFieldData != null) {
                i2 = this.unknownFieldData.hashCode();
            }
            return i + i2;
        }
    }

    /**
     * One named entry in a Container, with an optional TypeSystem.Value condition and an optional
     * RuleSet, both starting null.
     */
    static final class Tag extends ExtendableMessageNano {
        /**
         * Container's constructor uses this as its default tags value, so a new Container has an
         * empty, not null, tag array.
         */
        public static final Tag[] EMPTY = new Tag[0];
        public String name;
        public TypeSystem.Value condition;
        public RuleSet ruleSet;

        public Tag() {
            this.name = "";
            this.condition = null;
            this.ruleSet = null;
        }

        /**
         * Same scheme as Container.equals: null and other types give false, then name, condition,
         * ruleSet and unknownFieldData are compared in that order, two nulls counting as equal.
         */
        @Override
        public final boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (this == o) {
                return true;
            }
            if (!(o instanceof Tag)) {
                return false;
            }
            Tag t = (Tag) o;
            if (this.name == null) {
                if (t.name != null) {
                    return false;
                }
            } else if (!this.name.equals(t.name)) {
                return false;
            }
            if (this.condition == null) {
                if (t.condition != null) {
                    return false;
                }
            } else if (!this.condition.equals(t.condition)) {
                return false;
            }
            if (this.ruleSet == null) {
                if (t.ruleSet != null) {
                    return false;
                }
            } else if (!this.ruleSet.equals(t.ruleSet)) {
                return false;
            }
            if (this.unknownFieldData == null) {
                if (t.unknownFieldData != null) {
                    return false;
                }
            } else if (!this.unknownFieldData.equals(t.unknownFieldData)) {
                return false;
            }
            return true;
        }

        /**
         * Starts from 527 plus the name hash, which equals 17 * 31 + nameHash. A Tag with empty
         * name, null condition and ruleSet and null unknownFieldData hashes to 527 * 31^3 =
         * 15699857.
         */
        @Override
        public int hashCode() {
            int i = 0;
            int hashCode = ((((((this.name == null ? 0 : this.name.hashCode()) + 527) * 31) + (this.condition == null ? 0 : this.condition.hashCode())) * 31) + (this.ruleSet == null ? 0 : this.ruleSet.hashCode())) * 31;
            if (this.unknownFieldData != null) {
                i = this.unknownFieldData.hashCode();
            }
            return hashCode + i;
        }
    }

    /**
     * Groups two TypeSystem.Value arrays and an array of this file's Value messages; all three
     * start empty.
     */
    static final class RuleSet extends ExtendableMessageNano {
        public static final RuleSet[] EMPTY = new RuleSet[0];
        public TypeSystem.Value[] conditions;
        public TypeSystem.Value[] excludes;
        public Value[] rules;

        public RuleSet() {
            this.conditions = TypeSystem.Value.EMPTY_ARRAY;
            this.excludes = TypeSystem.Value.EMPTY_ARRAY;
            this.rules = Value.EMPTY;
        }

        /**
         * All three arrays are compared in order with Arrays.equals, so element order matters and
         * null differs from empty; unknownFieldData is compared last.
         */
        @Override
        public final boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (this == o) {
                return true;
            }
            if (!(o instanceof RuleSet)) {
                return false;
            }
            RuleSet r = (RuleSet) o;
            if (!Arrays.equals(this.conditions, r.conditions)) {
                return false;
            }
            if (!Arrays.equals(this.excludes, r.excludes)) {
                return false;
            }
            if (!Arrays.equals(this.rules, r.rules)) {
                return false;
            }
            if (this.unknownFieldData == null) {
                if (r.unknownFieldData != null) {
                    return false;
                }
            } else if (!this.unknownFieldData.equals(r.unknownFieldData)) {
                return false;
            }
            return true;
        }

        /**
         * Folds conditions, excludes and rules one element at a time into one running value. With
         * all three arrays empty and unknownFieldData null, i stays 17 through the loops and the
         * final multiply gives 527.
         */
        @Override
        public int hashCode() {
            int i;
            int i2 = 0;
            if (this.conditions == null) {
                i = 527;
            } else {
                i = 17;
                for (int i3 = 0; i3 < this.conditions.length; i3++) {
                    i = (i * 31) + (this.conditions[i3] == null ? 0 : this.conditions[i3].hashCode());
                }
            }
            // A null array costs one multiply by 31 while an empty one leaves i unchanged, so a
            // null excludes (527 before rules) and an empty excludes (17) lead to different
            // hashes, matching equals.
            if (this.excludes == null) {
                i *= 31;
            } else {
                for (int i3 = 0; i3 < this.excludes.length; i3++) {
                    i = (i * 31) + (this.excludes[i3] == null ? 0 : this.excludes[i3].hashCode());
                }
            }
            if (this.rules == null) {
                i *= 31;
            } else {
                for (int i3 = 0; i3 < this.rules.length; i3++) {
                    i = (i * 31) + (this.rules[i3] == null ? 0 : this.rules[i3].hashCode());
                }
            }
            // Multiplies once more before adding unknownFieldData's hash, which stays 0 when that
            // field is null.
            i *= 31;
            if (this.unknownFieldData != null) {
                i2 = this.unknownFieldData.hashCode();
            }
            return i2 + i;
        }
    }

    /**
     * Message with a text, min and max longs, an enabled flag and a long offset; RuleSet.rules
     * holds an array of these.
     */
    static final class Value extends ExtendableMessageNano {
        public static final Value[] EMPTY = new Value[0];
        public String text;
        public long min;
        public long max;
        public boolean enabled;
        public long offset;

        /**
         * max starts at Integer.MAX_VALUE, which fits in the low 32 bits, so hashCode's long
         * folding leaves it unchanged.
         */
        public Value() {
            this.text = "";
            this.min = 0;
            this.max = 2147483647;
            this.enabled = false;
            this.offset = 0;
        }

        /**
         * The longs and the flag are compared with !=, text with two nulls counting as equal, and
         * unknownFieldData last; the first mismatch returns false.
         */
        @Override
        public final boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (this == o) {
                return true;
            }
            if (!(o instanceof Value)) {
                return false;
            }
            Value v = (Value) o;
            if (this.text == null) {
                if (v.text != null) {
                    return false;
                }
            } else if (!this.text.equals(v.text)) {
                return false;
            }
            if (this.min != v.min) {
                return false;
            }
            if (this.max != v.max) {
                return false;
            }
            if (this.enabled != v.enabled) {
                return false;
            }
            if (this.offset != v.offset) {
                return false;
            }
            if (this.unknownFieldData == null) {
                if (v.unknownFieldData != null) {
                    return false;
                }
            } else if (!this.unknownFieldData.equals(v.unknownFieldData)) {
                return false;
            }
            return true;
        }

        /**
         * Each long is folded to an int as (int) (x ^ (x >>> 32)), the same as Long.hashCode, so
         * min = 0 adds 0. The flag adds 1 when true and 2 when false, and a last multiply by 31
         * leaves room for unknownFieldData's hash.
         */
        @Override
        public int hashCode() {
            int i = 0;
            int hashCode = (((((527 + (this.text == null ? 0 : this.text.hashCode())) * 31
                    + (int) (this.min ^ (this.min >>> 32))) * 31
                    + (int) (this.max ^ (this.max >>> 32))) * 31
                    + (this.enabled ? 1 : 2)) * 31
                    + (int) (this.offset ^ (this.offset >>> 32))) * 31;
            if (this.unknownFieldData != null) {
                i = this.unknownFieldData.hashCode();
            }
            return hashCode + i;
        }
    }

    /**
     * Largest message here: string arrays, TypeSystem.Value conditions, arrays of Pair, Binding
     * and Schema messages, several strings, an optional Condition, a float weight, a flag, tag
     * names and an int priority. equals and hashCode visit these in the same order.
     */
    static final class Resource extends ExtendableMessageNano {
        public static final Resource[] EMPTY = new Resource[0];
        public String[] keys;
        public String[] values;
        public TypeSystem.Value[] conditions;
        public Pair[] mappings;
        public Binding[] predicates;
        public Binding[] excludePredicates;
        public Binding[] setters;
        public Schema[] macros;
        public String key;
        public String value;
        public String version;
        public String description;
        public Condition parameter;
        public float weight;
        public boolean active;
        public String[] tagNames;
        public int priority;

        /**
         * Arrays start as shared empty arrays and strings as empty, except version, which starts
         * as "0"; parameter starts null and the numeric fields at zero.
         */
        public Resource() {
            this.keys = WireFormatNano.EMPTY_STRING_ARRAY;
            this.values = WireFormatNano.EMPTY_STRING_ARRAY;
            this.conditions = TypeSystem.Value.EMPTY_ARRAY;
            this.mappings = Pair.EMPTY;
            this.predicates = Binding.EMPTY;
            this.excludePredicates = Binding.EMPTY;
            this.setters = Binding.EMPTY;
            this.macros = Schema.EMPTY;
            this.key = "";
            this.value = "";
            this.version = "0";
            this.description = "";
            this.parameter = null;
            this.weight = 0;
            this.active = false;
            this.tagNames = WireFormatNano.EMPTY_STRING_ARRAY;
            this.priority = 0;
        }

        /**
         * Checks the eight leading arrays first with Arrays.equals, then strings, parameter,
         * weight, active, tagNames, priority and unknownFieldData; every array comparison is
         * order-sensitive and tells null from empty.
         */
        @Override
        public final boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (this == o) {
                return true;
            }
            if (!(o instanceof Resource)) {
                return false;
            }
            Resource r = (Resource) o;
            if (!Arrays.equals(this.keys, r.keys)) {
                return false;
            }
            if (!Arrays.equals(this.values, r.values)) {
                return false;
            }
            if (!Arrays.equals(this.conditions, r.conditions)) {
                return false;
            }
            if (!Arrays.equals(this.mappings, r.mappings)) {
                return false;
            }
            if (!Arrays.equals(this.predicates, r.predicates)) {
                return false;
            }
            if (!Arrays.equals(this.excludePredicates, r.excludePredicates)) {
                return false;
            }
            if (!Arrays.equals(this.setters, r.setters)) {
                return false;
            }
            if (!Arrays.equals(this.macros, r.macros)) {
                return false;
            }
            // The four strings and parameter follow one pattern: both null match, one null does
            // not, otherwise equals decides.
            if (this.key == null) {
                if (r.key != null) {
                    return false;
                }
            } else if (!this.key.equals(r.key)) {
                return false;
            }
            if (this.value == null) {
                if (r.value != null) {
                    return false;
                }
            } else if (!this.value.equals(r.value)) {
                return false;
            }
            if (this.version == null) {
                if (r.version != null) {
                    return false;
                }
            } else if (!this.version.equals(r.version)) {
                return false;
            }
            if (this.description == null) {
                if (r.description != null) {
                    return false;
                }
            } else if (!this.description.equals(r.description)) {
                return false;
            }
            if (this.parameter == null) {
                if (r.parameter != null) {
                    return false;
                }
            } else if (!this.parameter.equals(r.parameter)) {
                return false;
            }
            // weight is compared by its bit pattern, as hashCode uses it.
            if (Float.floatToIntBits(this.weight) != Float.floatToIntBits(r.weight)) {
                return false;
            }
            if (this.active != r.active) {
                return false;
            }
            // tagNames is compared after the scalars, matching its late place in hashCode.
            if (!Arrays.equals(this.tagNames, r.tagNames)) {
                return false;
            }
            if (this.priority != r.priority) {
                return false;
            }
            if (this.unknownFieldData == null) {
                if (r.unknownFieldData != null) {
                    return false;
                }
            } else if (!this.unknownFieldData.equals(r.unknownFieldData)) {
                return false;
            }
            return true;
        }

        /**
         * Folds the eight leading arrays, then the scalars, then tagNames and priority, in the
         * order equals checks them. With every field at its constructor default, keys seeds 17 and
         * the seven other empty arrays leave it at 17 before the scalar fold.
         */
        @Override
        public int hashCode() {
            int i;
            int i2 = 0;
            // Only keys decides the seed: 527 if null, 17 otherwise; each later null array
            // multiplies by 31 instead of looping.
            if (this.keys == null) {
                i = 527;
            } else {
                i = 17;
                for (int i3 = 0; i3 < this.keys.length; i3++) {
                    i = (i * 31) + (this.keys[i3] == null ? 0 : this.keys[i3].hashCode());
                }
            }
            if (this.values == null) {
                i *= 31;
            } else {
                for (int i3 = 0; i3 < this.values.length; i3++) {
                    i = (i * 31) + (this.values[i3] == null ? 0 : this.values[i3].hashCode());
                }
            }
            if (this.conditions == null) {
                i *= 31;
            } else {
                for (int i3 = 0; i3 < this.conditions.length; i3++) {
                    i = (i * 31) + (this.conditions[i3] == null ? 0 : this.conditions[i3].hashCode());
                }
            }
            if (this.mappings == null) {
                i *= 31;
            } else {
                for (int i3 = 0; i3 < this.mappings.length; i3++) {
                    i = (i * 31) + (this.mappings[i3] == null ? 0 : this.mappings[i3].hashCode());
                }
            }
            if (this.predicates == null) {
                i *= 31;
            } else {
                for (int i3 = 0; i3 < this.predicates.length; i3++) {
                    i = (i * 31) + (this.predicates[i3] == null ? 0 : this.predicates[i3].hashCode());
                }
            }
            if (this.excludePredicates == null) {
                i *= 31;
            } else {
                for (int i3 = 0; i3 < this.excludePredicates.length; i3++) {
                    i = (i * 31) + (this.excludePredicates[i3] == null ? 0 : this.excludePredicates[i3].hashCode());
                }
            }
            if (this.setters == null) {
                i *= 31;
            } else {
                for (int i3 = 0; i3 < this.setters.length; i3++) {
                    i = (i * 31) + (this.setters[i3] == null ? 0 : this.setters[i3].hashCode());
                }
            }
            if (this.macros == null) {
                i *= 31;
            } else {
                for (int i3 = 0; i3 < this.macros.length; i3++) {
                    i = (i * 31) + (this.macros[i3] == null ? 0 : this.macros[i3].hashCode());
                }
            }
            // Each string and parameter adds its hash or 0 if null, weight adds its float bit
            // pattern, and active adds 1 for true or 2 for false.
            int c = ((((((i * 31 + (this.key == null ? 0 : this.key.hashCode())) * 31
                    + (this.value == null ? 0 : this.value.hashCode())) * 31
                    + (this.version == null ? 0 : this.version.hashCode())) * 31
                    + (this.description == null ? 0 : this.description.hashCode())) * 31
                    + (this.parameter == null ? 0 : this.parameter.hashCode())) * 31
                    + Float.floatToIntBits(this.weight)) * 31 + (this.active ? 1 : 2);
            // tagNames continues from c, so a null array multiplies by 31 while an empty one adds
            // nothing.
            if (this.tagNames == null) {
                c *= 31;
            } else {
                for (int i3 = 0; i3 < this.tagNames.length; i3++) {
                    c = (c * 31) + (this.tagNames[i3] == null ? 0 : this.tagNames[i3].hashCode());
                }
            }
            if (this.unknownFieldData != null) {
                i2 = this.unknownFieldData.hashCode();
            }
            // priority is added as an int, then one more multiply before unknownFieldData's hash,
            // which is 0 when null.
            return ((c * 31) + this.priority) * 31 + i2;
        }
    }

    /**
     * Message of three ints compared and hashed directly; Resource.parameter holds one.
     */
    static final class Condition extends ExtendableMessageNano {
        public static final Condition[] EMPTY = new Condition[0];
        public int kind;
        public int first;
        public int second;

        /**
         * kind starts at 1, not 0, so a new Condition differs from one whose kind was set to 0.
         */
        public Condition() {
            this.kind = 1;
            this.first = 0;
            this.second = 0;
        }

        /**
         * Compares kind, first and second as ints, then unknownFieldData with two nulls counting
         * as equal.
         */
        @Override
        public final boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (this == o) {
                return true;
            }
            if (!(o instanceof Condition)) {
                return false;
            }
            Condition c = (Condition) o;
            if (this.kind != c.kind) {
                return false;
            }
            if (this.first != c.first) {
                return false;
            }
            if (this.second != c.second) {
                return false;
            }
            if (this.unknownFieldData == null) {
                if (c.unknownFieldData != null) {
                    return false;
                }
            } else if (!this.unknownFieldData.equals(c.unknownFieldData)) {
                return false;
            }
            return true;
        }

        /**
         * The ints are added unchanged, so a Condition with kind 1, both others 0 and null
         * unknownFieldData hashes to 528 * 31^3 = 15729648.
         */
        @Override
        public int hashCode() {
            return (((527 + this.kind) * 31 + this.first) * 31 + this.second) * 31
                    + (this.unknownFieldData == null ? 0 : this.unknownFieldData.hashCode());
        }
    }

    /**
     * Ten int arrays, all starting empty; Resource.macros holds an array of these.
     */
    static final class Schema extends ExtendableMessageNano {
        public static final Schema[] EMPTY = new Schema[0];
        public int[] indexes;
        public int[] flags;
        public int[] positions;
        public int[] lengths;
        public int[] offsets;
        public int[] sizes;
        public int[] ranks;
        public int[] masks;
        public int[] weights;
        public int[] codes;

        public Schema() {
            this.indexes = WireFormatNano.EMPTY_INT_ARRAY;
            this.flags = WireFormatNano.EMPTY_INT_ARRAY;
            this.positions = WireFormatNano.EMPTY_INT_ARRAY;
            this.lengths = WireFormatNano.EMPTY_INT_ARRAY;
            this.offsets = WireFormatNano.EMPTY_INT_ARRAY;
            this.sizes = WireFormatNano.EMPTY_INT_ARRAY;
            this.ranks = WireFormatNano.EMPTY_INT_ARRAY;
            this.masks = WireFormatNano.EMPTY_INT_ARRAY;
            this.weights = WireFormatNano.EMPTY_INT_ARRAY;
            this.codes = WireFormatNano.EMPTY_INT_ARRAY;
        }

        /**
         * Each of the ten arrays is compared element by element with the int overload of
         * Arrays.equals, in declaration order; null equals only null.
         */
        @Override
        public final boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (this == o) {
                return true;
            }
            if (!(o instanceof Schema)) {
                return false;
            }
            Schema m = (Schema) o;
            if (!Arrays.equals(this.indexes, m.indexes)) {
                return false;
            }
            if (!Arrays.equals(this.flags, m.flags)) {
                return false;
            }
            if (!Arrays.equals(this.positions, m.positions)) {
                return false;
            }
            if (!Arrays.equals(this.lengths, m.lengths)) {
                return false;
            }
            if (!Arrays.equals(this.offsets, m.offsets)) {
                return false;
            }
            if (!Arrays.equals(this.sizes, m.sizes)) {
                return false;
            }
            if (!Arrays.equals(this.ranks, m.ranks)) {
                return false;
            }
            if (!Arrays.equals(this.masks, m.masks)) {
                return false;
            }
            if (!Arrays.equals(this.weights, m.weights)) {
                return false;
            }
            if (!Arrays.equals(this.codes, m.codes)) {
                return false;
            }
            if (this.unknownFieldData == null) {
                if (m.unknownFieldData != null) {
                    return false;
                }
            } else if (!this.unknownFieldData.equals(m.unknownFieldData)) {
                return false;
            }
            return true;
        }

        /**
         * Ints go into the fold unchanged: indexes = {1, 2} seeds 17, then 17 * 31 + 1 = 528, then
         * 528 * 31 + 2 = 16370.
         */
        @Override
        public int hashCode() {
            int i;
            int i2 = 0;
            if (this.indexes == null) {
                i = 527;
            } else {
                i = 17;
                for (int i3 : this.indexes) {
                    i = (i * 31) + i3;
                }
            }
            // Each later array multiplies by 31 when null and adds nothing when empty, so null and
            // empty give different hashes, as they do in equals.
            if (this.flags == null) {
                i *= 31;
            } else {
                for (int i3 : this.flags) {
                    i = (i * 31) + i3;
                }
            }
            if (this.positions == null) {
                i *= 31;
            } else {
                for (int i3 : this.positions) {
                    i = (i * 31) + i3;
                }
            }
            if (this.lengths == null) {
                i *= 31;
            } else {
                for (int i3 : this.lengths) {
                    i = (i * 31) + i3;
                }
            }
            if (this.offsets == null) {
                i *= 31;
            } else {
                for (int i3 : this.offsets) {
                    i = (i * 31) + i3;
                }
            }
            if (this.sizes == null) {
                i *= 31;
            } else {
                for (int i3 : this.sizes) {
                    i = (i * 31) + i3;
                }
            }
            if (this.ranks == null) {
                i *= 31;
            } else {
                for (int i3 : this.ranks) {
                    i = (i * 31) + i3;
                }
            }
            if (this.masks == null) {
                i *= 31;
            } else {
                for (int i3 : this.masks) {
                    i = (i * 31) + i3;
                }
            }
            if (this.weights == null) {
                i *= 31;
            } else {
                for (int i3 : this.weights) {
                    i = (i * 31) + i3;
                }
            }
            if (this.codes == null) {
                i *= 31;
            } else {
                for (int i3 : this.codes) {
                    i = (i * 31) + i3;
                }
            }
            // This last multiply leaves room for unknownFieldData's hash, added at the end.
            i *= 31;
            if (this.unknownFieldData != null) {
                i2 = this.unknownFieldData.hashCode();
            }
            return i + i2;
        }
    }

    /**
     * Message with an int array, start and end ints and two flags; Resource.predicates,
     * excludePredicates and setters hold arrays of these.
     */
    static final class Binding extends ExtendableMessageNano {
        public static final Binding[] EMPTY = new Binding[0];
        public int[] ids;
        public int start;
        public int end;
        public boolean inclusive;
        public boolean exclusive;

        public Binding() {
            this.ids = WireFormatNano.EMPTY_INT_ARRAY;
            this.start = 0;
            this.end = 0;
            this.inclusive = false;
            this.exclusive = false;
        }

        /**
         * ids is compared with the int overload of Arrays.equals, the other fields with !=, and
         * unknownFieldData last with two nulls counting as equal.
         */
        @Override
        public final boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (this == o) {
                return true;
            }
            if (!(o instanceof Binding)) {
                return false;
            }
            Binding b = (Binding) o;
            if (!Arrays.equals(this.ids, b.ids)) {
                return false;
            }
            if (this.start != b.start) {
                return false;
            }
            if (this.end != b.end) {
                return false;
            }
            if (this.inclusive != b.inclusive) {
                return false;
            }
            if (this.exclusive != b.exclusive) {
                return false;
            }
            if (this.unknownFieldData == null) {
                if (b.unknownFieldData != null) {
                    return false;
                }
            } else if (!this.unknownFieldData.equals(b.unknownFieldData)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int i;
            int i2 = 0;
            if (this.ids == null) {
                i = 527;
            } else {
                i = 17;
                for (int i3 : this.ids) {
                    i = (i * 31) + i3;
                }
            }
            // Each flag adds 1 when true and 2 when false, as in Value and Resource. Empty ids,
            // start and end 0, both flags false and null unknownFieldData give ((527 * 31 * 31 +
            // 2) * 31 + 2) * 31 = 486697551.
            int i4 = this.inclusive ? 1 : 2;
            int i5 = this.exclusive ? 1 : 2;
            int i6 = ((((i * 31 + this.start) * 31 + this.end) * 31 + i4) * 31 + i5) * 31;
            if (this.unknownFieldData != null) {
                i2 = this.unknownFieldData.hashCode();
            }
            return i6 + i2;
        }
    }

    /**
     * Two ints, both starting at 0; Resource.mappings holds an array of these.
     */
    static final class Pair extends ExtendableMessageNano {
        public static final Pair[] EMPTY = new Pair[0];
        public int first;
        public int second;

        public Pair() {
            this.first = 0;
            this.second = 0;
        }

        @Override
        public final boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (this == o) {
                return true;
            }
            if (!(o instanceof Pair)) {
                return false;
            }
            Pair p = (Pair) o;
            if (this.first != p.first) {
                return false;
            }
            if (this.second != p.second) {
                return false;
            }
            if (this.unknownFieldData == null) {
                if (p.unknownFieldData != null) {
                    return false;
                }
            } else if (!this.unknownFieldData.equals(p.unknownFieldData)) {
                return false;
            }
            return true;
        }

        /**
         * For first = 1, second = 2 and null unknownFieldData: (527 + 1) * 31 + 2 = 16370, then
         * times 31 gives 507470.
         */
        @Override
        public int hashCode() {
            return ((527 + this.first) * 31 + this.second) * 31
                    + (this.unknownFieldData == null ? 0 : this.unknownFieldData.hashCode());
        }
    }
}
