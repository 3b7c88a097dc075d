/*
 * Form parts shared by Réglages and the event editor. Share is the choice of who sees a new
 * appointment: one radio button per offered mode, in a fixed order.
 */
package fr.ixtedor.agenda;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Set;

/** Morceaux de formulaire communs. */
final class Form {
    private Form() {}

    /** Le partage : privé, couple, foyer (ceux proposés par le compte). */
    static final class Share {
        private static final String[] MODES = {Prefs.SHARE_PRIVATE, Prefs.SHARE_COUPLE, Prefs.SHARE_FOYER};
        private static final int[] LABELS = {R.string.s_prive_moi_uniquement,
                R.string.s_mon_conjoint_et_moi, R.string.s_tout_le_foyer};

        final RadioGroup group;

        Share(Context c, Set<String> options, String value) {
            group = new RadioGroup(c);
            for (int i = 0; i < MODES.length; i++) {
                if (!options.contains(MODES[i])) continue;
                RadioButton r = new RadioButton(c);
                // L'identifiant est la position du mode dans MODES, plus 1 (0 n'est pas un id).
                r.setId(i + 1);
                r.setText(S.t(LABELS[i]));
                r.setTextSize(15);
                r.setMinHeight(Ui.dp(c, 44));
                group.addView(r);
                if (MODES[i].equals(value)) group.check(i + 1);
            }
        }

        /** Le mode coché ; rien de coché : privé. */
        String value() {
            int id = group.getCheckedRadioButtonId();
            return id >= 1 && id <= MODES.length ? MODES[id - 1] : Prefs.SHARE_PRIVATE;
        }
    }
}
