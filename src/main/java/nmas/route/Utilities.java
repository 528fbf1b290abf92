/*
 * Numeric helpers: conversion between float arrays and little-endian byte arrays, the minimum and
 * maximum of a float array, and an FFT magnitude spectrum built on Apache Commons Math.
 */
package nmas.route;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

public class Utilities {

    public static float[] byteToFloat(byte[] input)
    {
        // Each float takes four bytes, and trailing bytes beyond a multiple of four are ignored;
        // for example, 10 bytes give 2 floats.
        float[] ret = new float[input.length / 4];
        ByteBuffer bf = ByteBuffer.wrap(input);
        // The order must be set before asFloatBuffer, which keeps the order current at its
        // creation; floatToByte uses the same order, so the two convert back and forth.
        bf.order(ByteOrder.LITTLE_ENDIAN);
        bf.asFloatBuffer().get(ret);
        return ret;
    }

    public static byte[] floatToByte(float[] z)
    {
        byte bytes[] = new byte[z.length * 4];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().put(z);
        return bytes;
    }

    public static float getMaxValue(float[] numbers){
        // The first element seeds the search, so an empty array throws
        // ArrayIndexOutOfBoundsException.
        float maxValue = numbers[0];
        for(int i = 1; i < numbers.length; i++) {
            float number = numbers[i];
            if (number > maxValue) {
                maxValue = number;
            }
        }
        return maxValue;
    }

    public static float getMinValue(float[] numbers){
        float minValue = numbers[0];
        for(int i = 1; i < numbers.length; i++) {
            float number = numbers[i];
            if (number < minValue) {
                minValue = number;
            }
        }
        return minValue;
    }

    public static double[] fft(double[] vector) {
        int length = vector.length;
        int exp = 0;
        int FFTLength;
        // Finds the smallest power of two not below the length, as FastFourierTransformer
        // requires. For example, 1000 samples give 1024, and an empty input gives 1.
        while (true) {
            FFTLength = (int) Math.pow(2, exp);
            if (FFTLength == length) break;
            else if(FFTLength > length){
                System.out.println("POWOFTWO " + FFTLength);
                System.out.println("FFTLENGTH " + FFTLength);
                break;
            } else {
                exp++;
            }
        }
        // copyOf fills the extra slots with zeros. The array is then reused for the output, each
        // entry being the complex modulus divided by 16384.
        double[] padded = Arrays.copyOf(vector,FFTLength);
        FastFourierTransformer transformer = new FastFourierTransformer(DftNormalization.STANDARD);
        Complex[] test = transformer.transform(padded, TransformType.FORWARD);
        for (int i = 0; i < test.length; i++) {
            double real = test[i].getReal();
            double fpart = test[i].getImaginary();
            double amp = Math.sqrt((real*real) + (fpart*fpart)) / 16384;
            padded[i] = amp;
        }
        return padded;
    }
}
