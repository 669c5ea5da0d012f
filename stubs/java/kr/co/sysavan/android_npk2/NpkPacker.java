package kr.co.sysavan.android_npk2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the NPK packing tool: makes a package from files, in the layout that the
 * libandroidnpk2 stand-in reads (described at the top of stubs/libandroidnpk2/androidnpk2.c).
 * From the command line: {@code java -cp target/classes kr.co.sysavan.android_npk2.NpkPacker
 * out.npk entity=file ...}.
 */
public final class NpkPacker {
    /** The keys NPKHelper opens packages with by default; SSNPKHelper opens them with ids 0, 0. */
    public static final int[] DEFAULT_KEYS = {19, 80, 8, 30};

    private NpkPacker() {
    }

    /** Packs the files under their entity paths, with the default keys and ids 0, 0. */
    public static void pack(File out, Map<String, File> entities) throws IOException {
        pack(out, entities, DEFAULT_KEYS, 0, 0);
    }

    public static void pack(File out, Map<String, File> entities, int[] keys, int projid, int pkgid) throws IOException {
        byte[][] names = new byte[entities.size()][];
        int tableEnd = 32;
        int i = 0;
        for (String path : entities.keySet()) {
            names[i] = path.getBytes(StandardCharsets.UTF_8);
            tableEnd += 2 + names[i++].length + 8;
        }
        ByteBuffer head = ByteBuffer.allocate(tableEnd).order(ByteOrder.LITTLE_ENDIAN);
        head.put("NPK2".getBytes(StandardCharsets.US_ASCII));
        for (int k : keys) {
            head.putInt(k);
        }
        head.putInt(projid).putInt(pkgid).putInt(entities.size());
        long offset = tableEnd;
        i = 0;
        for (File file : entities.values()) {
            head.putShort((short) names[i].length).put(names[i++]);
            head.putInt((int) offset).putInt((int) file.length());
            offset += file.length();
        }
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        try (OutputStream os = new FileOutputStream(out)) {
            os.write(head.array());
            for (File file : entities.values()) {
                Files.copy(file.toPath(), os);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, File> entities = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            entities.put(args[i].substring(0, eq), new File(args[i].substring(eq + 1)));
        }
        pack(new File(args[0]), entities);
    }
}
