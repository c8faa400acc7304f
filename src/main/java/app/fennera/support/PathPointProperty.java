package app.fennera.support;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.util.Property;

/**
 * Animates a fraction from 0 to 1 along a path and pushes the point at that distance into
 * pointProperty.
 */
class PathPointProperty<T> extends Property<T, Float> {
    private final PathMeasure pathMeasure;
    private final float length;
    private final Property<T, PointF> pointProperty;
    private final PointF point = new PointF();
    private final float[] position = new float[2];
    private float fraction;

    /**
     * Instantiates a new PathPointProperty.
     *
     * @param pointProperty The Property of type PointF used to set the animated value
     * @param path          The Path along which to animate
     */
    PathPointProperty(final Property<T, PointF> pointProperty, final Path path) {
        super(Float.class, pointProperty.getName());
        this.pointProperty = pointProperty;
        // forceClosed is false, so the length excludes any closing segment.
        this.pathMeasure = new PathMeasure(path, false);
        length = pathMeasure.getLength();
    }

    @Override
    public Float get(final T object) {
        // Returns the last fraction set, not a value read from the object.
        return fraction;
    }

    @Override
    public void set(final T object, final Float value) {
        fraction = value;
        // Distance is fraction times length, e.g. 0.5 on a path of length 200 gives 100. The same
        // PointF is reused for every call.
        pathMeasure.getPosTan(this.length * value, this.position, null);
        this.point.x = this.position[0];
        this.point.y = this.position[1];
        this.pointProperty.set(object, this.point);
    }
}
