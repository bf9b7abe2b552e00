package com.ixrilia.bluetooth;

/**
 * Instances of this class hold a set of device parameters, a table of
 * labels with their ids, and a table of value entries together with
 * the signed range of each entry.
 * <p>
 * When created, the fields of all instances of this
 * class are unset.
 */
public class ValueTable {

    /**
     * Every field starts at its Java default, 0 or null, until a package private setter assigns
     * it.
     */
    private int flags;
    
    
    private int depth;

    private int offset;

    private int stride;

    private int mode;

    private int level;

    private int limit;
    
    private int total;
    
    private String label;

    private int labelCount;

    private int valueCount;

    private int[] values;

    private int[] minValues;

    private int[] maxValues;
    
    private int sizeHint;
    
    private int kind;

    private int code;
    
    /** array of label strings of length <code>labelCount</code> */
    private String[] labels;

    /** array of label ids of length <code>labelCount</code> */
    private int[] labelIds;

    /** package private constructor */
    ValueTable() {
    }

    /**
     * Returns the flags of this value table.
     * @return the flags of this value table
     */
    public int getFlags() {
        return flags;
    }

    /** package private setter for the flags field.
     * @param f the flags
     */
    void setFlags(int f) {
        this.flags = f;
    }

    /**
     * Returns the depth of this value table.
     * @return the depth
     */
    public int getDepth() {
        return depth;
    }

    /**
     * Package private setter for the depth field.
     * @param d the depth
     */
    void setDepth(int d) {
        this.depth = d;
    }

    void setOffset(int o) {
        this.offset = o;
    }

    void setStride(int s) {
        this.stride = s;
    }

    void setMode(int m) {
        this.mode = m;
    }

    void setLevel(int l) {
        this.level = l;
    }

    void setLimit(int l) {
        this.limit = l;
    }

    public int getTotal() {
        return total;
    }

    void setTotal(int totalVal) {
        this.total = totalVal;
    }

    void setLabel(String l) {
        this.label = l;
    }

    /**
     * Returns the number of labels in this ValueTable.
     * @return the number of labels in this value table
     */
    public int getLabelCount() {
        return labelCount;
    }

    /**
     * Sets the label count to the given value. A positive
     * argument creates the arrays that hold the labels and
     * their ids.
     * @param count the number of labels in this value table
     */
    void setLabelCount(int count) {
        // The count is always stored, but the arrays are only replaced for a positive count. Zero
        // or a negative count leaves them as they were: null, or sized for an earlier count.
        labelCount = count;
        if (count > 0) {
            this.labels = new String[count];
            this.labelIds = new int[count];
        }
    }

    /**
     * Returns the number of value entries in this ValueTable.
     * @return the number of values in this value table
     */
    public int getValueCount() {
        return valueCount;
    }

    /**
     * Sets the number of value entries in this value table and
     * creates the arrays that hold the values and their ranges.
     * @param count the number of values in this value table
     */
    void setValueCount(int count) {
        this.valueCount = count;

        // A negative count throws NegativeArraySizeException here. Each call replaces all three
        // arrays, so entries set earlier are dropped.
        values = new int[count];
        minValues = new int[count];
        maxValues = new int[count];
    }

    /**
     * Returns the minimum of the signed range of the n-th value
     * table entry.
     * @param n the index of the value table entry
     * @return the minimum data value of the n-th value entry
     */
    int getMinValue(int n) {
        // This throws until setValueCount has created the arrays, and also for n outside 0 to
        // valueCount - 1.
        return minValues[n];
    }

    /**
     * Returns the maximum of the signed range of the n-th value
     * table entry.
     * @param n the index of the value table entry
     * @return the maximum data value of the n-th value entry
     */
    int getMaxValue(int n) {
        return maxValues[n];
    }

    /**
     * Sets the n-th value entry to the given value. The value is
     * taken as a number of bits, from which the signed minimum and
     * maximum of the entry are derived.
     * @param n the index of the value entry
     * @param value the value of the value entry
     */
    void setValue(int n, int value) {
        // The raw bit count is kept, and the range is derived from it. For 8 bits the range is
        // -128 to 127.
        values[n] = value;

        minValues[n] = minForBits(value);
        maxValues[n] = maxForBits(value);
    }

    /**
     * Returns the size hint of this value table.
     * @return the size hint
     */
    public int getSizeHint() {
        return sizeHint;
    }

    void setSizeHint(int s) {
        this.sizeHint = s;
    }

    public int getKind() {
        return kind;
    }

    void setKind(int k) {
        this.kind = k;
    }

    public int getCode() {
        return code;
    }

    void setCode(int c) {
        this.code = c;
    }

    void setLabelAt(int n, String tag) {
        labels[n] = tag;
    }

    /**
     * Returns the label id associated with the n-th label
     * of this value table.
     * @param n the index of the label
     * @return the label id of the n-th label in this value table
     */
    public int getLabelId(int n) {
        return labelIds[n];
    }

    void setLabelId(int n, int lid) {
        labelIds[n] = lid;
    }

    /** signed minimum for the given number of bits */
    private static int minForBits(int bits) {
        return -power(2, (bits - 1));
    }

    /** signed maximum for the given number of bits */
    private static int maxForBits(int bits) {
        return (power(2, (bits - 1)) - 1);
    }

    /**
     * For exponent 0 or less the loop never runs, and 1 is returned. For exponent 31 the
     * product wraps to Integer.MIN_VALUE. Negating that gives MIN_VALUE again, and subtracting 1
     * gives MAX_VALUE, so 32 bits yields the full int range.
     */
    private static int power(int base, int exponent) {
        int r = 1;
        for (int n = 0; n < exponent; ++n) {
            r *= base;
        }
        return r;
    }

    /** Returns whether this ValueTable is complete. A table is
     * considered complete if all of its value entries are
     * positive; labels are not considered.
     * @return true if this value table is complete, false otherwise
     */
    boolean isComplete() {
        // An entry never passed to setValue stays 0, which makes the table incomplete. A table
        // with no value entries counts as complete.
        if (valueCount > 0) {
            for (int i : values) {
                if (i <= 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
