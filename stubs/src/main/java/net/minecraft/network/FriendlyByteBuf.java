// Stand-in for Minecraft's packet buffer: a growable byte array; strings are checked against their maximum length.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Keeps its bytes in one array with its own reader and writer indices instead of wrapping a Netty
 * ByteBuf, so none of the ByteBuf methods Minecraft's class inherits are available.
 */
public class FriendlyByteBuf {
    private byte[] bytes = new byte[64];
    private int writer;
    private int reader;

    private void put(byte value) {
        if (writer == bytes.length) bytes = Arrays.copyOf(bytes, bytes.length * 2);
        bytes[writer++] = value;
    }

    private byte get() {
        if (reader >= writer) throw new IndexOutOfBoundsException("Buffer exhausted at " + reader);
        return bytes[reader++];
    }

    public FriendlyByteBuf writeBoolean(boolean value) { put((byte) (value ? 1 : 0)); return this; }

    public boolean readBoolean() { return get() != 0; }

    public FriendlyByteBuf writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) put((byte) (value >> shift));
        return this;
    }

    public int readInt() { return (get() & 0xFF) << 24 | (get() & 0xFF) << 16 | (get() & 0xFF) << 8 | get() & 0xFF; }

    public FriendlyByteBuf writeLong(long value) {
        writeInt((int) (value >> 32));
        return writeInt((int) value);
    }

    public long readLong() { return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL; }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            put((byte) (value & 0x7F | 0x80));
            value >>>= 7;
        }
        put((byte) value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            byte next = get();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        return writeLong(id.getLeastSignificantBits());
    }

    public UUID readUUID() { return new UUID(readLong(), readLong()); }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        // Length faults throw IllegalArgumentException here, where Minecraft throws Netty's
        // EncoderException when writing and DecoderException when reading.
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] utf = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(utf.length);
        for (byte b : utf) put(b);
        return this;
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength * 3) throw new IllegalArgumentException("The received encoded string buffer length is not valid: " + length);
        if (reader + length > writer) throw new IndexOutOfBoundsException("Buffer exhausted at " + reader);
        String text = new String(bytes, reader, length, StandardCharsets.UTF_8);
        reader += length;
        if (text.length() > maxLength) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }

    public int readableBytes() { return writer - reader; }
}
