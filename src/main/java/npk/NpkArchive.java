/*
 * Converts the player's boxed key array into NPKHelper's four int keys plus a default mask, and
 * wraps the resulting entity in NpkEntity.
 */
package npk;

import java.io.File;
import kr.co.sysavan.android_npk2.NPKHelper;

/**
 * Opens entities of NPK packages for the player, through android_npk2's NPKHelper.
 */
public final class NpkArchive {
    private NpkArchive() {
    }

    /**
     * Opens the entity with up to 4 keys; keys not given take NPKHelper's defaults.
     * Returns null when the package or the entity can't be opened.
     */
    public static NpkEntity getEntity(File file, String entityName, Integer[] keys) {
        int[] k = new int[4];
        int defaults = 0;
        // Keys past the fourth are ignored. Example: with two keys, k1 and k2 are filled, and i =
        // 2 and 3 add 16 and 32, so defaults is 48 and k3 and k4 take NPKHelper's values.
        for (int i = 0; i < 4; i++) {
            if (i < keys.length) {
                k[i] = keys[i];
            } else {
                // bits 4..32 of the mask ask NPKHelper for the default of k1..k4
                defaults |= 4 << i;
            }
        }
        // The zero left in an unset k slot has no effect, because that slot's mask bit asks for
        // the default instead.
        NPKHelper.NPKEntity entity = NPKHelper.Companion.getEntity$default(NPKHelper.Companion,
                file.getPath(), entityName, k[0], k[1], k[2], k[3], defaults, null);
        return entity != null ? new NpkEntity(entity) : null;
    }
}
