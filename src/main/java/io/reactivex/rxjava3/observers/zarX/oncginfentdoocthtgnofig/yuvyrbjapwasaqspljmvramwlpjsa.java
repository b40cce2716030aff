/*
 * Declares eight public int constants and nothing else: no methods, instances or state.
 */
package io.reactivex.rxjava3.observers.zarX.oncginfentdoocthtgnofig;

public final class yuvyrbjapwasaqspljmvramwlpjsa {
    /**
     * These are compile-time constants, so classes that use them inline the values, and changing
     * one requires recompiling those classes.
     */
    public static final int DKEECDVQXH = -989379720;
    public static final int EQYFWJXFDI = -657222429;
    public static final int ZWAMGLMRSE = -286398264;
    public static final int CMXUWBKHOR = -1479392819;
    public static final int NEGQUYWTFA = -755807909;
    public static final int DNDLBXMTIE = 1912268638;
    public static final int SDUESFQQSH = 1036215455;
    public static final int BHNQFQGHBT = 1545031443;
}
