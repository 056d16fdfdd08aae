package res;

import com.talmetia.musiceditor.R;

/** The app's icon resource ids. */
public abstract class IconRes {
    /**
     * This mirrors R.drawable.ic_record, so renaming that drawable makes this class fail to
     * compile.
     */
    public static final int smallIcon = R.drawable.ic_record;
}
