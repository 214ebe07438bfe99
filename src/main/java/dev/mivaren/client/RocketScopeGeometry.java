/*
 * Builds the matrices that place a rocket scope's glass panel in view and swing it toward the eye.
 * panel turns a carry frame into a panel pose, align eases that pose toward a fixed spot straight
 * ahead of the camera, and aimFrame folds the result back into a new frame. bounds projects the
 * four glass corners to screen pixels, and crop takes from those bounds a centered screen region
 * of fixed aspect to be magnified. The methods share no state: each call works on new matrices and
 * vectors.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class RocketScopeGeometry
{
    /**
     * Half-extents of the glass rectangle in panel space; bounds uses them for the four corners.
     */
    public static final float HALF_W = 0.11875f;
    public static final float HALF_H = 0.07421875f;
    public static final float GLASS_Z = 0.017f;
    public static final float ZOOM = 1.8f;
    public static final float ASPECT = 1.6f;
    public static final float DISPLAY_X = 0.2375f;
    public static final float DISPLAY_Y = -0.00625f;
    public static final float DISPLAY_Z = -0.53125f;
    public static final float EYE_DISTANCE = 0.36f;

    private RocketScopeGeometry() {}

    /**
     * Any value at or above this threshold counts as fully aimed, which absorbs float error near
     * 1.
     */
    public static boolean settled(float animation)
    {
        return animation >= 0.999999f;
    }

    public static Matrix4f panel(RocketCarryMotion.Frame source)
    {
        // The frame origin is in sixteenths, so each component is divided by 16 before the
        // rotation and the fixed display offset are applied.
        Vec3 pivot = source.origin();
        return new Matrix4f().translation(
            (float) pivot.f_82479_ / 16,
            (float) pivot.f_82480_ / 16,
            (float) pivot.f_82481_ / 16
        ).rotate(source.rotation()).translate(DISPLAY_X, DISPLAY_Y, DISPLAY_Z);
    }

    public static Matrix4f align(Matrix4f pose, Matrix4f modelView, RocketCarryMotion.Frame source, float animation)
    {
        // Eased progress starts and ends with zero slope, so for example 0.25 becomes 0.15625
        // while 0.5 stays 0.5.
        float progress = MathCompat.clamp(animation, 0, 1);
        // smoothstep easing
        progress = progress * progress * (3 - 2 * progress);
        // The panel is moved in camera space, and the result is then turned back into pose space
        // so the caller can apply it before the camera.
        Matrix4f camera = new Matrix4f(modelView).mul(pose);
        Matrix4f panel = new Matrix4f(camera).mul(panel(source));
        Vector3f center = panel.transformPosition(new Vector3f(0, 0, GLASS_Z));
        Quaternionf panelRotation = panel.getUnnormalizedRotation(new Quaternionf()).normalize();
        // Undoing the panel's own rotation and adding a half turn about Z makes the fully aimed
        // panel face the camera squarely; slerp from identity then blends this in by progress.
        Quaternionf alignment = new Quaternionf().rotationZ((float) Math.PI).mul(panelRotation.conjugate()).normalize();
        Quaternionf rotation = new Quaternionf().slerp(alignment, progress);
        Vector3f target = new Vector3f(center).lerp(new Vector3f(0, 0, -EYE_DISTANCE), progress);
        // The panel rotates about its glass center, then that center is moved to a point lerped
        // toward EYE_DISTANCE straight ahead; at progress 0 this is just camera, so the returned
        // matrix is the identity.
        Matrix4f aimedPanel = new Matrix4f()
            .translation(target)
            .rotate(rotation)
            .translate(new Vector3f(center).negate())
            .mul(camera);
        return new Matrix4f(camera).invert().mul(aimedPanel);
    }

    public static RocketCarryMotion.Frame aimFrame(
        Matrix4f pose,
        Matrix4f modelView,
        RocketCarryMotion.Frame source,
        float animation
    )
    {
        // A zero or negative animation returns the source frame itself, which skips the matrix
        // work.
        if (animation <= 0)
        {
            return source;
        }
        Matrix4f transformation = align(pose, modelView, source, animation);
        Vec3 oldOrigin = source.origin();
        // The origin goes to block units, through the alignment, and back to sixteenths; the
        // rotation is the alignment's rotation applied after the source rotation.
        Vector3f origin = transformation
            .transformPosition(new Vector3f(
                (float) oldOrigin.f_82479_ / 16,
                (float) oldOrigin.f_82480_ / 16,
                (float) oldOrigin.f_82481_ / 16
            ))
            .mul(16);
        Quaternionf rotation = transformation
            .getUnnormalizedRotation(new Quaternionf())
            .normalize()
            .mul(source.rotation())
            .normalize();
        return new RocketCarryMotion.Frame(
            new Vec3(origin.x, origin.y, origin.z),
            rotation,
            source.rightWeight(),
            source.leftWeight(),
            source.ready(),
            source.twist(),
            source.progress()
        );
    }

    public static Vector4f corner(Matrix4f transformation, float x, float y)
    {
        return transformation.transform(new Vector4f(x, y, GLASS_Z, 1));
    }

    /**
     * Returns null when a corner cannot be projected, when the panel is under 24 by 16 pixels, or
     * when it lies wholly off screen; partial overlap is accepted.
     */
    public static Bounds bounds(Matrix4f transformation, int width, int height)
    {
        // Corners run around the rectangle, so 0-1 and 2-3 are the horizontal edges and 0-3 and
        // 1-2 are the vertical ones.
        Vector4f[] corners = new Vector4f[] {
            corner(transformation, HALF_W, -HALF_H),
            corner(transformation, -HALF_W, -HALF_H),
            corner(transformation, -HALF_W, HALF_H),
            corner(transformation, HALF_W, HALF_H)
        };
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        for (Vector4f corner : corners)
        {
            // corners behind or too close to the camera cannot be projected
            if (!corner.isFinite() || corner.w <= 0.05f)
            {
                return null;
            }
            // clip space to screen pixels
            corner.div(corner.w);
            // Changes the corner vectors in place, so the edge lengths below are in pixels; x of
            // -1 maps to 0 and x of 1 maps to width.
            corner.x = (corner.x + 1) * width * 0.5f;
            corner.y = (corner.y + 1) * height * 0.5f;
            minX = Math.min(minX, corner.x);
            maxX = Math.max(maxX, corner.x);
            minY = Math.min(minY, corner.y);
            maxY = Math.max(maxY, corner.y);
        }
        // Averaging opposite edges gives a fair size for a panel that perspective has made into a
        // trapezoid.
        float screenWidth = (distance(corners[0], corners[1]) + distance(corners[2], corners[3])) * 0.5f;
        float screenHeight = (distance(corners[0], corners[3]) + distance(corners[1], corners[2])) * 0.5f;
        if (
            screenWidth < 24
                || screenHeight < 16
                || maxX < 0
                || minX > width
                || maxY < 0
                || minY > height
        )
        {
            return null;
        }
        return new Bounds(minX, minY, maxX, maxY, screenWidth, screenHeight);
    }

    private static float distance(Vector4f first, Vector4f second)
    {
        return (float) Math.hypot(first.x - second.x, first.y - second.y);
    }

    /**
     * The crop is the panel width divided by ZOOM at a fixed 1.6 aspect, for example width 180
     * gives 100 by 63 pixels; it must fit wholly on screen or null is returned.
     */
    public static Crop crop(Bounds bounds, float centerX, float centerY, int width, int height)
    {
        int cropWidth = Math.max(16, Math.round(bounds.width / ZOOM));
        int cropHeight = Math.max(10, Math.round(cropWidth / ASPECT));
        int left = Math.round(centerX - cropWidth * 0.5f);
        int bottom = Math.round(centerY - cropHeight * 0.5f);
        if (left < 0 || bottom < 0 || left + cropWidth > width || bottom + cropHeight > height)
        {
            return null;
        }
        return new Crop(left, bottom, left + cropWidth, bottom + cropHeight);
    }

    /**
     * Bottom is below top, since top is bottom plus the crop height.
     */
    public record Crop(int left, int bottom, int right, int top)
    {
    }

    public record Bounds(float minX, float minY, float maxX, float maxY, float width, float height)
    {
    }
}
