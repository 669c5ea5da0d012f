/*
 * Wraps one NPKHelper entity for the player. Each inputStream call returns a new stream with its
 * own position starting at 0, so streams from the same entity don't disturb one another.
 */
package npk;

import kr.co.sysavan.android_npk2.NPKHelper;

/**
 * An entity of an NPK package (android_npk2's NPKHelper.NPKEntity) as the player reads it.
 */
public final class NpkEntity {
    /**
     * Null after close; each method checks it first.
     */
    private NPKHelper.NPKEntity entity;

    NpkEntity(NPKHelper.NPKEntity entity) {
        this.entity = entity;
    }

    /** A stream from the start of the entity, or null once closed. */
    public NpkInputStream inputStream() {
        return entity != null ? new NpkInputStream(entity) : null;
    }

    /** The entity's size; negative once closed or when its package is closed. */
    public int getSize() {
        return entity != null ? entity.getSize() : -1;
    }

    /** Lets go of the entity; NPKHelper closes its package when nothing holds it any more. */
    public void close() {
        // Streams already handed out keep their own reference to the entity and can still read.
        entity = null;
    }
}
