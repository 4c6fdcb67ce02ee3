/*
 * A working replacement of the BASSenc add-on (encoder) of the BASS audio library for this project,
 * written from its caller basseffect.DBMediaPlayer, with only the members it calls. It writes what is
 * read from a channel with BASS_ChannelGetData to a 16-bit PCM WAV file. The sound device is a
 * stand-in (see BASS).
 */
package com.un4seen.bass;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BASSenc {
    public static final int BASS_ENCODE_PCM = 64;
    public static final int BASS_ENCODE_AUTOFREE = 0x40000;

    public interface ENCODEPROC {
        void ENCODEPROC(int handle, int channel, ByteBuffer buffer, int length, Object user);
    }

    static final class Encoder {
        final int handle = BASS.HANDLES.getAndIncrement();
        final RandomAccessFile file;
        final int rate, chans;
        long size;

        Encoder(String path, int rate, int chans) throws IOException {
            file = new RandomAccessFile(path, "rw");
            file.setLength(0);
            this.rate = rate;
            this.chans = chans;
            header();
        }

        void header() throws IOException {
            ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes()).putInt((int) (36 + size)).put("WAVEfmt ".getBytes()).putInt(16);
            b.putShort((short) 1).putShort((short) chans).putInt(rate).putInt(rate * chans * 2);
            b.putShort((short) (chans * 2)).putShort((short) 16).put("data".getBytes()).putInt((int) size);
            file.seek(0);
            file.write(b.array());
        }

        void write(byte[] data) {
            try {
                file.seek(44 + size);
                file.write(data);
                size += data.length;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Starts writing the channel's data as WAV to the file named by cmdline (BASS_ENCODE_PCM). */
    public static int BASS_Encode_Start(int handle, String cmdline, int flags, ENCODEPROC proc, Object user) {
        BASS.Chan c = BASS.chan(handle);
        if (c == null || (flags & BASS_ENCODE_PCM) == 0) {
            return 0;
        }
        try {
            c.enc = new Encoder(cmdline, c.root().rate, c.root().pcm.length);
        } catch (IOException e) {
            return 0;
        }
        return c.enc.handle;
    }

    /** Finishes the WAV header of the channel's encoder and closes its file. */
    public static boolean BASS_Encode_Stop(int handle) {
        BASS.Chan c = BASS.chan(handle);
        if (c == null || c.enc == null) {
            return false;
        }
        try {
            c.enc.header();
            c.enc.file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        c.enc = null;
        return true;
    }
}
