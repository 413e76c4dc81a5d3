/*
 * Declares four int modes, UNDER, OVER, ALWAYS and NEVER, restricted through IntDef at source
 * level, with Parser converting a raw int into one of them.
 */
package com.drarenex.statussaver.views;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@IntDef({AutoResetMode.UNDER, AutoResetMode.OVER, AutoResetMode.ALWAYS, AutoResetMode.NEVER})
public @interface AutoResetMode {

    int UNDER  = 0;

    int OVER   = 1;
    int ALWAYS = 2;
    int NEVER  = 3;


    class Parser{

        /**
         * Values 0 to 3 map to the constant with the same number. Any other value, for example -1
         * or 4, falls back to UNDER.
         */
        public static @AutoResetMode int fromInt(int i){

            switch(i){
                case 0:
                    return UNDER;
                case 1:
                    return OVER;
                case 2:
                    return ALWAYS;
                case 3:
                    return NEVER;
                default:
                    return UNDER;
            }
        }

    }
}
