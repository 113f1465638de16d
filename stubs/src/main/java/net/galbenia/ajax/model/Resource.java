/*
 * Stand-in for the platform's web resource: a typed, identified piece of content with a state
 * that tells whether a client's copy is current.
 */
package net.galbenia.ajax.model;

import java.io.IOException;

public abstract class Resource {

    private final String type;
    private final String id;

    protected Resource(String type, String id) {
        this.type = type;
        this.id = id;
    }

    public abstract void getState(RenderContext context, State state);

    protected abstract boolean internalIsDynamic();

    public abstract void write(Appendable output, RenderContext context) throws IOException;

    /**
     * What a resource's content depends on, merged from its parts.
     */
    public static class State {
        private long etag = 17;
        private long lastModified = -1;

        /**
         * Merges a part's content hash, and its last modification time (-1 where unknown).
         */
        public void mergeETag(long hash, long modified) {
            etag = etag * 31 + hash;
            lastModified = Math.max(lastModified, modified);
        }

        public String getETag() {
            return '"' + Long.toHexString(etag) + '"';
        }
    }
}
