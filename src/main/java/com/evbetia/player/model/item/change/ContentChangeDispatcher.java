package com.evbetia.player.model.item.change;

public interface ContentChangeDispatcher {
    /**
     * @throws EmbedLimitException if number of items over limit specified
     * @see EmbedLimitException
     */
    void addModifiedListener(
            ContentChangeListener listener, String contentCreativeKey, long lastModified, String label)
        throws EmbedLimitException;

    long getModified(String contentCreativeKey, long defValue);

    void removeModifiedListener(ContentChangeListener listener);

    interface ContentChangeListener {
        /**
         * Creative has changes newer than the listener's <code>modified</code> timestamp
         */
        void onChange(String contentCreativeKey, Long modified);

        /**
         * Listener was dropped from tracking, untracked changes may present
         */
        void onReset(String contentCreativeKey, Long modified);
    }

    /**
     * Thrown by addModifiedListener when the distinct creatives tracked through headers exceed the
     * limit; listeners on creatives of the loaded screen never count toward it.
     */
    class EmbedLimitException extends Exception {
        static String LIMIT_MESSAGE =
            "too many external creatives (limit: %d, used: %d). Please add linked creative to the screen playlist (use only on events to avoid item regular playback)";

        /**
         * The message takes the limit first and the used count second, matching the order of its
         * two %d slots.
         */
        public EmbedLimitException(final int limit, final int used) {
            super(String.format(LIMIT_MESSAGE, limit, used));
        }
    }
}
