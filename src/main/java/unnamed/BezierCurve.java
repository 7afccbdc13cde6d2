/*
 * Holds the four points of a cubic Bezier curve and computes a point on it for a given parameter.
 * The points are kept by reference, so later changes to the PointF objects change the curve.
 */
package unnamed;

import android.graphics.PointF;

public final class BezierCurve {
    public final PointF startPoint;
    public final PointF controlPoint1;
    public final PointF controlPoint2;
    public final PointF endPoint;

    public BezierCurve(PointF startPoint, PointF controlPoint1, PointF controlPoint2, PointF endPoint) {
        this.startPoint = startPoint;
        this.controlPoint1 = controlPoint1;
        this.controlPoint2 = controlPoint2;
        this.endPoint = endPoint;
    }

    // Point on the cubic Bezier curve at parameter t
    public final PointF evaluate(float t) {
        PointF p0 = this.startPoint;
        PointF p1 = this.controlPoint1;
        PointF p2 = this.controlPoint2;
        PointF p3 = this.endPoint;
        // Uses the Bernstein weights u³, 3u²t, 3ut² and t³, which sum to 1. At t=0 the result is
        // startPoint and at t=1 it is endPoint. At t=0.5 the weights are 0.125, 0.375, 0.375 and
        // 0.125. Values of t outside [0,1] are not clamped and extrapolate past the ends.
        float u = 1.0f - t;
        float uu = u * u;
        float uuu = uu * u;
        float tt = t * t;
        float ttt = tt * t;
        PointF term0 = new PointF(p0.x * uuu, p0.y * uuu);
        float coeff1 = uu * 3.0f * t;
        PointF term1 = new PointF(p1.x * coeff1, p1.y * coeff1);
        float coeff2 = u * 3.0f * tt;
        PointF term2 = new PointF(p2.x * coeff2, p2.y * coeff2);
        PointF term3 = new PointF(p3.x * ttt, p3.y * ttt);
        return new PointF(term0.x + term1.x + term2.x + term3.x, term0.y + term1.y + term2.y + term3.y);
    }
}
