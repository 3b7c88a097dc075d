/*
 * Shares a strip's width between chips. share keeps the chips in order, shrinks them toward a
 * minimum width so that as many as possible fit, and, when some still don't, keeps room for the
 * "+N" pill at the end. The length of the result is the number of chips that fit.
 */
package fr.ixtedor.agenda;

/** Répartition de la largeur d'une rangée entre ses pastilles. */
final class Fit {
    private Fit() {}

    /**
     * Largeurs des pastilles qui tiennent dans width, dans l'ordre : chacune part de sa largeur
     * voulue (need) et rétrécit vers min (jamais au-delà de sa largeur voulue) ; sep sépare deux
     * éléments, more est la largeur du "+N" réservée quand toutes ne tiennent pas.
     */
    static float[] share(float[] need, float width, float min, float sep, float more) {
        int n = need.length;
        for (int k = n; k > 0; k--) {
            // Place pour k pastilles : les k-1 écarts, et le "+N" avec son écart s'il en reste.
            float avail = width - sep * (k - 1) - (k < n ? more + sep : 0);
            float want = 0, floor = 0;
            for (int i = 0; i < k; i++) {
                want += need[i];
                floor += Math.min(need[i], min);
            }
            if (floor > avail) continue;
            float[] out = new float[k];
            // Chacune rend la même part de ce qu'elle a au-dessus de son plancher.
            float f = want <= avail ? 0 : (want - avail) / (want - floor);
            for (int i = 0; i < k; i++) {
                float lo = Math.min(need[i], min);
                out[i] = need[i] - (need[i] - lo) * f;
            }
            return out;
        }
        return new float[0];
    }
}
