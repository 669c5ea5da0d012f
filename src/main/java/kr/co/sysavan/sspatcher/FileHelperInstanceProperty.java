package kr.co.sysavan.sspatcher;

import d.l.b.av;

/** Property reference to the shared FileHelper instance. */
@d.ah(a = 3, b = {1, 4, 0}, c = {1, 0, 3})
final class FileHelperInstanceProperty extends av {
    FileHelperInstanceProperty(FileHelper.Companion companion) {
        super(companion, FileHelper.Companion.class, "instance",
                "getInstance()Lkr/co/sysavan/sspatcher/FileHelper;", 0);
    }

    @Override
    public void a(Object obj) {
        // Anything other than a FileHelper fails this cast with ClassCastException.
        FileHelper.setInstance((FileHelper) obj);
    }

    @Override
    public Object b() {
        FileHelper.Companion companion = (FileHelper.Companion) this.b;
        FileHelper instance = FileHelper.getInstance();
        // A null from getInstance is handed to d.l.b.ak.d under the property name.
        if (instance == null) {
            d.l.b.ak.d("instance");
        }
        return instance;
    }
}
