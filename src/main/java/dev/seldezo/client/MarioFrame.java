package dev.seldezo.client;

/**
 * Correspondance entre les coordonnées de la simulation (un bloc = 100 unités) et celles
 * du monde, relativement à l'origine (ox, oy, oz).
 */
public final class MarioFrame {
    public static final float SCALE = 100.0f;

    public int ox;
    public int oy;
    public int oz;

    public float toSimX(double wx) { return (float) ((wx - ox) * SCALE); }
    public float toSimY(double wy) { return (float) ((wy - oy) * SCALE); }
    public float toSimZ(double wz) { return (float) ((wz - oz) * SCALE); }

    public double toWorldX(float sx) { return ox + sx / SCALE; }
    public double toWorldY(float sy) { return oy + sy / SCALE; }
    public double toWorldZ(float sz) { return oz + sz / SCALE; }
}
