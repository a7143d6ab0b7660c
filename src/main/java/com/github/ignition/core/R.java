package com.github.ignition.core;

public final class R {

    public static final class attr {
    }

    public static final class string {
        public static final int ign_error_report_email_subject = 0x7f020000;
        public static final int ign_error_report_send_button = 0x7f020001;
        public static final int ign_progress_dialog_msg = 0x7f020003;
        public static final int ign_progress_dialog_title = 0x7f020002;
    }

    public static final class styleable {

        /**
         * Attributes that can be used with a RemoteImageView.
         * @see #RemoteImageView_android_indeterminateDrawable
         */
        public static final int[] RemoteImageView = { 0x101013b };
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#indeterminateDrawable}
         * attribute's value can be found in the {@link #RemoteImageView} array.
         */
        public static final int RemoteImageView_android_indeterminateDrawable = 0;
    }
}
