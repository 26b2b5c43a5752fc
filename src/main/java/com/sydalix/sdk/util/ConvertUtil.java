package com.sydalix.sdk.util;

import android.util.Pair;

public class ConvertUtil {

    /**
     * Decodes a lens hex string, encoded as {@link WeightedMap#extractParams(String)} reads it: the
     * first value is the lens type, the rest are the lens parameters.
     *
     * @return the lens type and parameters, or null when the string is not such hex
     */
    public static Pair<Integer, float[]> lensParamsHex(String lensParamHex) {
        double[] values = WeightedMap.extractParams(lensParamHex);
        if (values == null || values.length == 0) {
            return null;
        }
        float[] params = new float[values.length - 1];
        for (int i = 0; i < params.length; i++) {
            params[i] = (float) values[i + 1];
        }
        return new Pair<>((int) values[0], params);
    }
}
