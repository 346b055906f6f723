package lansaren.anvil.util.io;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;

import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ConcurrentHashMap;

/**
 * File and memory mapping helpers. Checked exceptions leave as unchecked ones.
 */
public final class IoUtil {

    private static final int PAGE_SIZE = 4096;

    /**
     * The mapping behind each address handed out by map, so that unmap can release it.
     */
    private static final ConcurrentHashMap<Long, MappedByteBuffer> MAPPINGS = new ConcurrentHashMap<>();

    private IoUtil() {
    }

    public static FileChannel open(final Path file, final OpenOption... options) {
        try {
            return FileChannel.open(file, options);
        } catch (final Throwable e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    public static long size(final FileChannel channel) {
        try {
            return channel.size();
        } catch (final Throwable e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    /**
     * Sets the exact size of the file: cuts it or extends it with zero bytes.
     */
    public static void resize(final FileChannel channel, final long size) {
        try {
            final long current = channel.size();
            if (size < current) {
                channel.truncate(size);
            } else if (size > current) {
                channel.write(ByteBuffer.allocate(1), size - 1);
            }
        } catch (final Throwable e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    public static void fill(final FileChannel channel, final long offset, final long length, final byte value) {
        final ByteBuffer block = ByteBuffer.allocate((int) Math.min(length, 64 * 1024));
        while (block.hasRemaining()) {
            block.put(value);
        }
        try {
            for (long done = 0; done < length; ) {
                block.clear().limit((int) Math.min(block.capacity(), length - done));
                done += channel.write(block, offset + done);
            }
        } catch (final Throwable e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    public static void createParentDirectories(final Path file) {
        final Path parent = file.toAbsolutePath().getParent();
        try {
            if (parent != null) {
                Files.createDirectories(parent);
            }
        } catch (final Throwable e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    public static long map(final FileChannel channel, final long offset, final long length) {
        return map(channel, offset, length, false);
    }

    /**
     * Maps the region and returns the address of its first byte. The mapping lives until unmap.
     */
    public static long map(final FileChannel channel, final long offset, final long length, final boolean readOnly) {
        return map(channel, readOnly ? FileChannel.MapMode.READ_ONLY : FileChannel.MapMode.READ_WRITE, offset, length);
    }

    public static AtomicBuffer mapExistingFile(final Path file) {
        return mapExistingFile(file, false, true);
    }

    /**
     * Maps the whole of an existing file. With shared false a writable mapping is private: its
     * changes are seen neither by others nor in the file.
     */
    public static AtomicBuffer mapExistingFile(final Path file, final boolean readOnly, final boolean shared) {
        final FileChannel channel = readOnly ? open(file, StandardOpenOption.READ) : open(file, StandardOpenOption.READ, StandardOpenOption.WRITE);
        try {
            final FileChannel.MapMode mode = readOnly ? FileChannel.MapMode.READ_ONLY :
                    shared ? FileChannel.MapMode.READ_WRITE : FileChannel.MapMode.PRIVATE;
            final int length = (int) size(channel);
            return new UnsafeBuffer(map(channel, mode, 0, length), length);
        } finally {
            CloseHelper.close(channel);
        }
    }

    /**
     * Releases the mapping that the buffer wraps, if any, and leaves the buffer empty.
     */
    public static void unmap(final AtomicBuffer buffer) {
        if (buffer == null) {
            return;
        }
        final MappedByteBuffer mapping = MAPPINGS.remove(buffer.addressOffset());
        if (mapping != null) {
            UnsafeBuffer.UNSAFE.invokeCleaner(mapping);
            buffer.wrap(0, 0);
        }
    }

    /**
     * Touches each page of the buffer so the memory behind it is allocated, without changing a byte.
     */
    public static void allocatePages(final AtomicBuffer buffer) {
        for (int i = 0; i < buffer.capacity(); i += PAGE_SIZE) {
            buffer.putByte(i, buffer.getByte(i));
        }
    }

    private static long map(final FileChannel channel, final FileChannel.MapMode mode, final long offset, final long length) {
        try {
            final MappedByteBuffer mapping = channel.map(mode, offset, length);
            final long address = UnsafeBuffer.address(mapping);
            MAPPINGS.put(address, mapping);
            return address;
        } catch (final Throwable e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

}
