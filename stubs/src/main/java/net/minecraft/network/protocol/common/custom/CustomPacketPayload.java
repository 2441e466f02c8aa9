// Stand-in for Minecraft's custom payload: a type id and a codec built from member write and static read.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    static <B extends FriendlyByteBuf, T extends CustomPacketPayload> StreamCodec<B, T> codec(Writer<B, T> writer, Reader<B, T> reader) {
        return new StreamCodec<>() {
            @Override
            public T decode(B buffer) { return reader.read(buffer); }

            @Override
            public void encode(B buffer, T value) { writer.write(value, buffer); }
        };
    }

    interface Writer<B, T> {
        void write(T value, B buffer);
    }

    interface Reader<B, T> {
        T read(B buffer);
    }

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
