/*
 * Fixes this operation kind's timeout at 1000 and its satisfy type at 4, overwriting Operation's
 * defaults.
 */
package com.pelvebex.operation;

public abstract class WriteCharacteristicOperation extends Operation{
    public final static int TIME_OUT = 1000;
    public final static int SATISFY_TYPE = 4;

    public WriteCharacteristicOperation(){
        super.TIME_OUT = TIME_OUT;
        super.SATISFY_TYPE = SATISFY_TYPE;
    }
}
