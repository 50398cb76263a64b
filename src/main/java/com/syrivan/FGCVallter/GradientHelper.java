package com.syrivan.FGCVallter;

import android.animation.ArgbEvaluator;
import android.graphics.LinearGradient;
import android.graphics.Shader;

import java.util.ArrayList;

/**
 * Builds the gradient for one cell as a slice of a larger gradient. Locations are fractions 0..1
 * of the whole list height.
 */
public class GradientHelper {
    /**
     * ArgbEvaluator blends each channel linearly: position 0 gives the top colour, 1 gives the
     * bottom colour.
     */
    public static int getColorWithGradientTop(int cellTopColor, int cellBottomColor, float position) {
        ArgbEvaluator eval = new ArgbEvaluator();
        int color = (int) eval.evaluate(position, cellTopColor, cellBottomColor);
        return color;
    }

    /**
     * The width argument is used as the gradient's vertical end, i.e. the cell height.
     */
    public static LinearGradient setupTwoGradientWithLayer(int width, int upperUnselectedColor, int lowerUnselectedColor, float locationFrom, float locationTo) {
        ArrayList<Integer> cellGradientColors = new ArrayList<>();

        cellGradientColors.add(getColorWithGradientTop(upperUnselectedColor, lowerUnselectedColor, locationFrom));
        cellGradientColors.add(getColorWithGradientTop(upperUnselectedColor, lowerUnselectedColor, locationTo));
        int[] gradientColor1 = new int[]{cellGradientColors.get(0), cellGradientColors.get(1)};
        float[] gradientPositions1 = new float[]{0.0f, 1.0f};

        return new LinearGradient(0, 0, 0, width, gradientColor1, gradientPositions1, Shader.TileMode.REPEAT);
    }

    /**
     * The full gradient puts the top colour at 0, the middle at 0.5 and the bottom at 1. Each half
     * is rescaled to 0..1 by dividing by 0.5.
     */
    public static LinearGradient setupThreeGradientWithLayer(int width, int upperUnselectedColor, int middleUnselectedColor, int lowerUnselectedColor, float locationFrom, float locationTo) {
        ArrayList<Integer> cellGradientColors = new ArrayList<>();
        ArrayList<Float> cellGradientLocations = new ArrayList<>();

        // A start of exactly 0.5 is handled as upper half.
        if (locationFrom<=0.5) {
            // Genero Rango de 0 a 50% //
            float locationFrom_range1 = locationFrom/0.5f;
            cellGradientColors.add(getColorWithGradientTop(upperUnselectedColor, middleUnselectedColor, locationFrom_range1));
            cellGradientLocations.add(0.0f);
            if (locationTo<=0.5) {
                // Genero Rango de 0 a 50% //
                float locationTo_range1 = locationTo/0.5f;
                cellGradientColors.add(getColorWithGradientTop(upperUnselectedColor, middleUnselectedColor, locationTo_range1));
                cellGradientLocations.add(1.0f);
            } else {
                // Como superamos el 50% ya no es necesario incluro el color superior y así se puede mostrar el
                // color intermedio hasta un intervalo menos si el intervalo mínimo es demasiado bajo
                cellGradientColors.add(middleUnselectedColor);
                // This is where 0.5 falls inside the cell's slice. Example: from 0.4 to 0.6 gives
                // (0.5 - 0.4) / 0.2 = 0.5, putting the middle colour at the cell centre.
                float locationMiddle_range1 = ((1.0f/(locationTo - locationFrom))*(0.5f-locationFrom));
                cellGradientLocations.add(locationMiddle_range1);
                // Genero Rango de 50% a final //
                float locationTo_range2 = (locationTo-0.5f)/0.5f;
                cellGradientColors.add(getColorWithGradientTop(middleUnselectedColor, lowerUnselectedColor, locationTo_range2));
                cellGradientLocations.add(1.0f);
            }
        } else {
            // Como estamos por encima del 50% ya no incluyo el color más alto en el rango y así se puede
            // mostrar el color intermedio hasta menos intervalo si el intervalo mínimo es demasiado bajo
            float locationFrom_range2 = (locationFrom-0.5f)/0.5f;
            cellGradientColors.add(getColorWithGradientTop(middleUnselectedColor, lowerUnselectedColor, locationFrom_range2));
            cellGradientLocations.add(0.0f);
            float locationTo_range2 = (locationTo-0.5f)/0.5f;
            cellGradientColors.add(getColorWithGradientTop(middleUnselectedColor, lowerUnselectedColor, locationTo_range2));
            cellGradientLocations.add(1.0f);
        }

        // Hay que truncar el número de colores dependiendo la cantidad de ellos se pueden utilizar
        // para crear el LinearGradient
        final int[] gradientColor1;
        // There are only ever two or three stops. Colours and positions are always added in pairs,
        // so both lists have the same size.
        if (cellGradientColors.size()==2) {
            gradientColor1 = new int[]{cellGradientColors.get(0), cellGradientColors.get(1)};
        }else {
            gradientColor1 = new int[]{cellGradientColors.get(0), cellGradientColors.get(1), cellGradientColors.get(2)};
        }

        final float[] gradientPositions1;
        if (cellGradientLocations.size()==2) {
            gradientPositions1 = new float[]{cellGradientLocations.get(0), cellGradientLocations.get(1)};
        }else {
            gradientPositions1 = new float[]{cellGradientLocations.get(0), cellGradientLocations.get(1), cellGradientLocations.get(2)};
        }
        // The shader spans 0..width, so REPEAT only affects area outside the cell height.
        return new LinearGradient(0, 0, 0, width, gradientColor1, gradientPositions1, Shader.TileMode.REPEAT);
    }
}
