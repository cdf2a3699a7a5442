/*
 * Replays a recorded packet file through the platform Opus decoder and writes each stream's
 * decoded PCM to its own WAV file, logging the output format, packet count, duration and RMS
 * level. The static verify reads records in order and opens a new decoder and WAV file whenever
 * the stream id changes. It drops repeated sequence numbers and hands the rest to packet. Both
 * packet and finish call drain, which appends PCM to the file and adds to shared byte, energy and
 * end-of-stream fields. close writes the 44-byte header from totals gathered while decoding, so it
 * belongs after finish.
 */
package com.norvovo.beantest;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

final class OpusVerifier implements AutoCloseable {
    private final MediaCodec codec;
    private final RandomAccessFile wav;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private final Consumer<String> log;
    /**
     * rate and channels assume 48 kHz stereo until the decoder reports its output format; count is
     * the number of packets queued.
     */
    private int rate = 48_000, channels = 2, count;
    /**
     * pcmBytes counts the bytes written after the header; timeUs is the presentation time of the
     * next packet.
     */
    private long pcmBytes, timeUs;
    /**
     * Sum of squares of every 16-bit sample, used for the RMS figure.
     */
    private double energy;
    private boolean eos;

    private OpusVerifier(File output, Consumer<String> log) throws Exception {
        this.log = log;
        // Empties the file and reserves 44 zero bytes for the WAV header that close writes, so PCM
        // starts at offset 44.
        wav = new RandomAccessFile(output, "rw");
        wav.setLength(0);
        wav.write(new byte[44]);
        MediaFormat f = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 48_000, 2);
        // 19-byte little-endian Opus identification header: version 1, 2 channels, pre-skip 0,
        // input rate 16000, gain 0, mapping family 0.
        ByteBuffer id = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        id.put("OpusHead".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) 2)
                .putShort((short) 0).putInt(16_000).putShort((short) 0).put((byte) 0);
        f.setByteBuffer("csd-0", ByteBuffer.wrap(id.array()));
        // csd-1 is the codec delay and csd-2 the seek pre-roll, both in nanoseconds and native
        // byte order: 0 and 80,000,000, which is 80 ms; flip sets the limit to 8 for the codec to
        // read.
        ByteBuffer seek = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()); seek.putLong(0); ((Buffer) seek).flip(); f.setByteBuffer("csd-1", seek);
        ByteBuffer pre = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()); pre.putLong(80_000_000); ((Buffer) pre).flip(); f.setByteBuffer("csd-2", pre);
        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
        codec.configure(f, null, null, 0);
        codec.start();
        log.accept("decoder=" + codec.getName());
    }

    private void packet(byte[] bytes) throws Exception {
        // Up to 100 tries of 10 ms each, draining output before every try so full output buffers
        // cannot hold up input.
        int input = -1; for (int i=0;i<100 && input<0;i++){drain(false);input=codec.dequeueInputBuffer(10_000);}
        if (input < 0) throw new IOException("Opus decoder input timed out");
        ByteBuffer b = codec.getInputBuffer(input); ((Buffer) b).clear(); b.put(bytes);
        // Every packet is taken to be 20 ms long, so timestamps run 0, 20000, 40000 µs and so on.
        codec.queueInputBuffer(input,0,bytes.length,timeUs,0); timeUs += 20_000; count++; drain(false);
    }

    /**
     * Loops until the codec reports no more output. Only the first dequeue may wait 10 ms; later
     * ones poll. Other negative codes are ignored. For a real buffer, each little-endian sample
     * pair is squared into energy; bytes 0x00 0x80 give -32768.
     */
    private void drain(boolean wait) throws Exception { for(int out=codec.dequeueOutputBuffer(info, wait ? 10_000:0); out!=MediaCodec.INFO_TRY_AGAIN_LATER; out=codec.dequeueOutputBuffer(info,0)){
        // The new rate and channels feed the header and the duration; a missing encoding key is
        // accepted as 16-bit.
        if(out==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){MediaFormat f=codec.getOutputFormat();rate=f.getInteger(MediaFormat.KEY_SAMPLE_RATE);channels=f.getInteger(MediaFormat.KEY_CHANNEL_COUNT); if(f.containsKey(MediaFormat.KEY_PCM_ENCODING)&&f.getInteger(MediaFormat.KEY_PCM_ENCODING)!=AudioFormat.ENCODING_PCM_16BIT)throw new IOException("Expected PCM16: "+f);log.accept("output="+rate+"Hz "+channels+"ch PCM16");}
        else if(out>=0){try{if(info.size>0){ByteBuffer src=codec.getOutputBuffer(out);((Buffer)src).position(info.offset);((Buffer)src).limit(info.offset+info.size);byte[]pcm=new byte[info.size];src.get(pcm);wav.write(pcm);pcmBytes+=pcm.length;for(int i=0;i+1<pcm.length;i+=2){short s=(short)((pcm[i]&255)|(pcm[i+1]<<8));energy+=(double)s*s;}} if((info.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0)eos=true;}finally{codec.releaseOutputBuffer(out,false);} }
    }}

    private void finish() throws Exception {
        // The end-of-stream marker is an empty input buffer stamped with the next timestamp.
        int input=-1; for(int i=0;i<100&&input<0;i++){drain(false);input=codec.dequeueInputBuffer(10_000);} if(input<0)throw new IOException("Cannot queue Opus EOS");
        codec.queueInputBuffer(input,0,0,timeUs,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        // Waits at most 3 s in 10 ms steps for the end-of-stream output buffer.
        long deadline=System.currentTimeMillis()+3_000; while(!eos&&System.currentTimeMillis()<deadline)drain(true);
        if(!eos||pcmBytes==0)throw new IOException("No complete PCM output");
        // Seconds = pcmBytes / (rate × channels × 2): 192000 bytes at 48 kHz stereo is 1.0 s. RMS
        // divides energy by the sample count, pcmBytes / 2.
        log.accept("decoded packets="+count+" pcmBytes="+pcmBytes+" seconds="+((double)pcmBytes/(rate*channels*2))+" rms="+Math.sqrt(energy/(pcmBytes/2.0)));
    }

    /**
     * Releases the decoder even if stop throws, then writes the header over the reserved bytes:
     * RIFF size pcmBytes + 36, PCM format 1, byte rate rate × channels × 2 (192000 for 48 kHz
     * stereo), block align channels × 2, 16 bits.
     */
    @Override public void close() throws Exception { try{codec.stop();}finally{codec.release();} ByteBuffer h=ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN); h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int)pcmBytes+36).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short)1).putShort((short)channels).putInt(rate).putInt(rate*channels*2).putShort((short)(channels*2)).putShort((short)16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int)pcmBytes); wav.seek(0); wav.write(h.array()); wav.close(); }

    static void verify(File packets, File outDir, Consumer<String> log) throws Exception {
        OpusVerifier active=null; int activeId=0,lastSeq=-1;
        try(DataInputStream in=new DataInputStream(new BufferedInputStream(new FileInputStream(packets)))){
            // The file must start with the 8-byte ASCII tag.
            byte[] h=new byte[8]; in.readFully(h); if(!new String(h,StandardCharsets.US_ASCII).equals("BEANPKT1"))throw new IOException("Invalid packet file");
            // Each record: long, stream id, sequence, two flags, payload length, payload.
            boolean saw=false; while(true){try{in.readLong();}catch(EOFException e){break;} int id=in.readInt(),seq=in.readInt();in.readBoolean();in.readBoolean();int len=in.readInt(); if(len<=0||len>65536)throw new IOException("Invalid Opus packet length "+len); byte[] data=new byte[len];in.readFully(data);
                // A new id finishes and closes the previous stream and resets the sequence; id -1
                // is written to decoded-4294967295.wav.
                if(active==null||id!=activeId){if(active!=null){active.finish();active.close();active=null;}activeId=id;lastSeq=-1;active=new OpusVerifier(new File(outDir,"decoded-"+Integer.toUnsignedString(id)+".wav"),log);log.accept("wav="+new File(outDir,"decoded-"+Integer.toUnsignedString(id)+".wav").getName());}
                // An equal sequence number is dropped; a gap is only logged, and nothing is
                // inserted for it.
                if(seq==lastSeq){log.accept("skip duplicate seq="+seq);continue;} if(lastSeq>=0&&seq!=lastSeq+1)log.accept("sequence discontinuity "+lastSeq+" -> "+seq); active.packet(data); saw=true; lastSeq=seq; }
            // The finally closes whichever decoder is open, even after an error, so its WAV file
            // still gets a header for the bytes written so far.
            if(!saw)throw new IOException("No audio packets"); active.finish();
        } finally { if(active!=null)active.close(); }
    }
}
