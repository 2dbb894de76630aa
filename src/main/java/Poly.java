/**
 * Integer linear expression: a constant known plus coefficients for eight unknown positions, with
 * unknown left null until a term at a position is added. Terms with a negative position go into
 * the constant. add and sub combine in place, and multiply returns a scaled copy. The remaining
 * methods report which positions are nonzero and whether one expression's coefficients are a whole
 * multiple of another's.
 */
class Poly {
    static final int size = 8;
    public int known;
    /**
     * Stays null until needed; hasUnknown records whether it has been set.
     */
    public int[] unknown=null;
    public boolean hasUnknown = false;
    public Poly(int k) {
        known = k;
    }
    public Poly(int k, int[] unk) {
        known = k;
        unknown = unk;
        hasUnknown = unk != null;
    }
    @Override
    public Poly clone() {
        return new Poly(known, unknown.clone());
    }

    public void add(Term t) {
        if (t.position < 0) {
            known += t.value;
        }
        else {
            if (!hasUnknown) {
                hasUnknown = true;
                unknown = new int[size];
            }
            unknown[t.position] += t.value;
        }
    }
    public void add(Poly p) {
        known += p.known;
        if (p.hasUnknown) {
            if (hasUnknown) {
                for (int i = 0; i < size; ++i) {
                    unknown[i] += p.unknown[i];
                }
            }
            else {
                // Copied so that later changes here do not alter p.
                unknown = p.unknown.clone();
                hasUnknown = true;
            }
        }
    }
    public void sub(Poly p) {
        known -= p.known;
        if (p.hasUnknown) {
            if (hasUnknown) {
                for (int i = 0; i < size; ++i) {
                    unknown[i] -= p.unknown[i];
                }
            }
            else {
                // p's coefficients are negated into a fresh copy, leaving p unchanged.
                unknown = p.unknown.clone();
                for (int i = 0; i < size; ++i) {
                    unknown[i] = -unknown[i];
                }
                hasUnknown = true;
            }
        }
    }
    public void sub(Term t) {
        if (t.position < 0)
            known -= t.value;
        else {
            if (!hasUnknown) {
                hasUnknown = true;
                unknown = new int[size];
            }
            unknown[t.position] -= t.value;
        }
    }
    public Poly multiply(int s) {
        int[] unk = unknown.clone();
        Poly ret = new Poly(known,unk);
        for (int i = 0; i < size; ++i) {
            ret.unknown[i] *= s;
        }
        ret.known *= s;
        return ret;
    }
    /**
     * Counts nonzero coefficients; for example, {0,3,0,-1} gives 2.
     */
    public int getUnknownCount() {
        if (unknown == null) {
            return 0;
        }
        int ret = 0;
        for (int i = 0; i < size; ++i) {
            if (unknown[i] != 0) {
                ret += 1;
            }
        }
        return ret;
    }
    public int getFirstUnknown() {
        if (unknown == null) {
            return -1;
        }
        for (int i = 0; i < size; ++i) {
            if (unknown[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when every position nonzero in p is also nonzero here: {1,2,0} is compatible with
     * {0,5,0} but not with {0,0,4}. False if either side has no coefficient array.
     */
    public boolean isCompatible(Poly p) {
        if (unknown == null || p.unknown == null) {
            return false;
        }
        for (int i = 0; i < size; ++i) {
            if (p.unknown[i] != 0 && unknown[i] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns k when this has exactly k times p's coefficients at the same positions, else -1. For
     * example, {2,0,6} against {1,0,3} gives 2. 0 marks a multiple not yet found.
     */
    public int multipleOfUnknowns(Poly p) {
        int mult=0;
        if (unknown == null || p.unknown == null)
            return -1;
        for (int i = 0; i < size; ++i) {
            if (unknown[i] != 0) {
                // The first nonzero coefficient fixes the multiple, which must divide exactly.
                if (mult == 0) {	
                    if (p.unknown[i] == 0 || unknown[i] % p.unknown[i] != 0) {
                        return -1;
                    }
                    else {
                        mult = unknown[i]/p.unknown[i];
                    }
                }
                else if (unknown[i] != mult*p.unknown[i]) {
                    return -1;
                }
            }
            else if (p.unknown[i] != 0) {
                return -1;
            }
        }
        return mult == 0 ? -1 : mult;
    }
}
