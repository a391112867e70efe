package net.dramevan.mobile.game;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What a native library says about itself: its ELF header (class, machine)
 * and its dynamic section (soname, needed libraries, exported symbols), read
 * the way the dynamic linker finds them, through the program headers.
 */
public final class ElfInfo {
    private static final int PT_LOAD = 1;
    private static final int PT_DYNAMIC = 2;
    private static final long DT_NEEDED = 1;
    private static final long DT_HASH = 4;
    private static final long DT_STRTAB = 5;
    private static final long DT_SYMTAB = 6;
    private static final long DT_SONAME = 14;
    private static final long DT_GNU_HASH = 0x6ffffef5L;

    /** More symbols than this is a damaged table, not a library. */
    private static final long MAX_SYMBOLS = 1_000_000;

    /** 32 or 64. */
    public final int bits;
    /** e_machine. */
    public final int machine;
    /** DT_SONAME, or null. */
    public final String soname;
    /** DT_NEEDED, in order. */
    public final List<String> needed;
    private final Set<String> exported;

    private ElfInfo(int bits, int machine, String soname, List<String> needed, Set<String> exported) {
        this.bits = bits;
        this.machine = machine;
        this.soname = soname;
        this.needed = needed;
        this.exported = exported;
    }

    /** Whether [head] starts with the ELF magic. */
    public static boolean isElf(byte[] head) {
        // Shorter input is never ELF.
        return head.length >= 4 && head[0] == 0x7F && head[1] == 'E' && head[2] == 'L' && head[3] == 'F';
    }

    /** Whether the library defines [symbol] for others to use. */
    public boolean exports(String symbol) {
        return exported.contains(symbol);
    }

    /** The Android ABI of the machine, or null for one no phone runs. */
    public String abi() {
        switch (machine) {
            case 40: return "armeabi-v7a";
            case 183: return "arm64-v8a";
            case 3: return "x86";
            case 62: return "x86_64";
            default: return null;
        }
    }

    /** The file's ELF info, or null when it is no ELF or can't be read. */
    public static ElfInfo read(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // Mapped, not read: a library can be large and only a few parts of it are looked at.
            if (raf.length() > Integer.MAX_VALUE) return null;
            return new Reader(raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, raf.length())).read();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Reads one file; every offset is checked against its length. */
    private static final class Reader {
        private final ByteBuffer map;
        /**
         * Set from e_ident before any multi-byte field is read; u depends on both.
         */
        private boolean wide;
        private boolean little;

        Reader(ByteBuffer map) {
            this.map = map;
        }

        ElfInfo read() throws IOException {
            // Twenty bytes take e_ident in one relative read; every later read is absolute, so the
            // buffer position no longer matters.
            byte[] ident = new byte[20];
            // Fifty-two bytes is the 32-bit header; the 64-bit fields beyond it are still
            // range-checked by u.
            if (map.capacity() < 52) return null;
            map.get(ident);
            // Byte 4 must be class 1 or 2 (32 or 64 bit), byte 5 must be encoding 1 or 2 (little
            // or big endian).
            if (!isElf(ident) || (ident[4] != 1 && ident[4] != 2) || (ident[5] != 1 && ident[5] != 2)) return null;
            wide = ident[4] == 2;
            little = ident[5] == 1;
            int machine = (int) u(18, 2);
            // Header field offsets and sizes depend on the class: e_phoff is 4 bytes at 28 for
            // 32-bit and 8 bytes at 32 for 64-bit.
            long phoff = wide ? u(32, 8) : u(28, 4);
            int phentsize = (int) u(wide ? 54 : 42, 2);
            int phnum = (int) u(wide ? 56 : 44, 2);

            List<long[]> loads = new ArrayList<>(); // {vaddr, offset, filesz}
            long dynOff = -1;
            long dynSize = 0;
            for (int i = 0; i < phnum; i++) {
                // Entries are phentsize apart as the header states, not a fixed size.
                long ph = phoff + (long) i * phentsize;
                long type = u(ph, 4);
                long offset = wide ? u(ph + 8, 8) : u(ph + 4, 4);
                long vaddr = wide ? u(ph + 16, 8) : u(ph + 8, 4);
                long filesz = wide ? u(ph + 32, 8) : u(ph + 16, 4);
                if (type == PT_LOAD) loads.add(new long[] {vaddr, offset, filesz});
                // If there are several PT_DYNAMIC entries, the last one is used.
                if (type == PT_DYNAMIC) {
                    dynOff = offset;
                    dynSize = filesz;
                }
            }
            int bits = wide ? 64 : 32;
            // A library without a dynamic section still reports its class and machine.
            if (dynOff < 0) {
                return new ElfInfo(bits, machine, null, Collections.emptyList(), Collections.emptySet());
            }

            int word = wide ? 8 : 4;
            List<Long> neededAt = new ArrayList<>();
            long sonameAt = -1, strtab = -1, symtab = -1, hash = -1, gnuHash = -1;
            // Each dynamic entry is a tag and a value, one word each; a zero tag ends the list
            // before the segment does.
            for (long at = dynOff; at + 2L * word <= dynOff + dynSize; at += 2L * word) {
                long tag = u(at, word);
                long val = u(at + word, word);
                if (tag == 0) break;
                if (tag == DT_NEEDED) neededAt.add(val);
                else if (tag == DT_SONAME) sonameAt = val;
                else if (tag == DT_STRTAB) strtab = toOffset(loads, val);
                else if (tag == DT_SYMTAB) symtab = toOffset(loads, val);
                else if (tag == DT_HASH) hash = toOffset(loads, val);
                else if (tag == DT_GNU_HASH) gnuHash = toOffset(loads, val);
            }
            // Without a string table no name can be read, so the needed libraries and soname are
            // dropped too.
            if (strtab < 0) {
                return new ElfInfo(bits, machine, null, Collections.emptyList(), Collections.emptySet());
            }
            List<String> needed = new ArrayList<>();
            for (long name : neededAt) needed.add(string(strtab + name));
            String soname = sonameAt >= 0 ? string(strtab + sonameAt) : null;

            Set<String> exported = new HashSet<>();
            // DT_HASH stores the symbol count directly (nchain, its second word); a GNU hash only
            // lets it be worked out. With neither, no symbols are read.
            long count = symtab < 0 ? 0 : hash >= 0 ? u(hash + 4, 4) : gnuHash >= 0 ? gnuCount(gnuHash) : 0;
            // Also catches the capped walk in gnuCount, which returns one past MAX_SYMBOLS.
            if (count > MAX_SYMBOLS) throw new IOException("symbol table damaged");
            int size = wide ? 24 : 16;
            // Index 0 is the reserved null symbol, so reading starts at 1.
            for (long i = 1; i < count; i++) {
                long sym = symtab + i * size;
                // st_info and st_shndx are at 4 and 6 in a 24-byte 64-bit entry, and at 12 and 14
                // in a 16-byte 32-bit one.
                int info = (int) u(sym + (wide ? 4 : 12), 1);
                long shndx = u(sym + (wide ? 6 : 14), 2);
                int bind = info >> 4;
                // Defined, and global, weak or unique: what the linker lets others resolve.
                if (shndx != 0 && (bind == 1 || bind == 2 || bind == 10)) {
                    String name = string(strtab + u(sym, 4));
                    if (!name.isEmpty()) exported.add(name);
                }
            }
            return new ElfInfo(bits, machine, soname, needed, exported);
        }

        /** The number of symbols a GNU hash table covers: past the last chain end of the highest bucket. */
        private long gnuCount(long at) throws IOException {
            // Layout: nbuckets, symoffset, bloom size and bloom shift (16 bytes), then bloom words
            // of the class's word size, then 4-byte buckets, then 4-byte chain values.
            long nbuckets = u(at, 4);
            long symoffset = u(at + 4, 4);
            long bloomSize = u(at + 8, 4);
            long buckets = at + 16 + bloomSize * (wide ? 8 : 4);
            long last = 0;
            for (long i = 0; i < nbuckets; i++) last = Math.max(last, u(buckets + i * 4, 4));
            // All buckets empty or below symoffset: only the unhashed symbols exist.
            if (last < symoffset) return symoffset;
            long chains = buckets + nbuckets * 4;
            // A set low bit marks the chain's end. Example: symoffset 5 and highest bucket 9, with
            // the chain value for symbol 11 odd, give a count of 12.
            while ((u(chains + (last - symoffset) * 4, 4) & 1) == 0) {
                if (++last > MAX_SYMBOLS) break;
            }
            return last + 1;
        }

        private static long toOffset(List<long[]> loads, long vaddr) {
            for (long[] l : loads) {
                // Example: vaddr 0x2100 in a load {vaddr 0x2000, offset 0x1000, filesz 0x800} maps
                // to file offset 0x1100.
                if (vaddr >= l[0] && vaddr < l[0] + l[2]) return l[1] + (vaddr - l[0]);
            }
            return -1;
        }

        /** An unsigned little- or big-endian number of [size] bytes at [at]. */
        private long u(long at, int size) throws IOException {
            // The bounds check also makes the int cast below lossless, since capacity fits an int.
            if (at < 0 || at + size > map.capacity()) throw new IOException("past the end");
            long v = 0;
            for (int i = 0; i < size; i++) {
                // Little endian takes the highest-addressed byte first: bytes 0x34 0x12 read as
                // 0x1234.
                long part = map.get((int) at + (little ? size - 1 - i : i)) & 0xFFL;
                v = (v << 8) | part;
            }
            return v;
        }

        /** The NUL-terminated string at [at]. */
        private String string(long at) throws IOException {
            if (at < 0 || at >= map.capacity()) throw new IOException("past the end");
            int end = (int) at;
            while (end < map.capacity() && end - at < 4096 && map.get(end) != 0) end++;
            byte[] b = new byte[end - (int) at];
            for (int i = 0; i < b.length; i++) b[i] = map.get((int) at + i);
            return new String(b, StandardCharsets.UTF_8);
        }
    }
}
