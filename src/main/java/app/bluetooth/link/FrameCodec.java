/*
 * Reassembles frames from a byte stream that arrives in arbitrary chunks. FrameParser drops bytes
 * until it finds a marker byte, then collects a fixed-size block plus a checksum and checks them.
 * Each time the awaited byte count (remaining) reaches zero, the current Stage runs. lengthStage
 * sets up the block read. crcStage either delivers the frame through Callback or lets feed rescan
 * the collected bytes for the next marker.
 */
package app.bluetooth.link;

import app.util.Checksum;

public interface FrameCodec {
    interface FrameListener {
        void onFrame(byte[] data);
    }
    
    interface Callback {
        void onFrameReceived(byte[] frame, int length);
    }
    
    abstract class FrameParser {
        
        /**
         * Runs once the marker and headerLength - 1 further bytes are held. For SessionGuard
         * headerLength is 1, so it runs right after the marker and asks for 16 block bytes plus 1
         * checksum byte.
         */
        public final Stage lengthStage = new Stage() {
            @Override
            public boolean advance() {
                if (16 <= blockSize) {
                    remaining = 16 + checksumLength;
                    stage = crcStage;
                    String.valueOf(remaining);
                    return true;
                } else {
                    return false;
                }
            }
        };
        
        public final Stage crcStage = new Stage() {
            @Override
            public boolean advance() {
                Checksum checksum = Checksum.Dallas;
                byte[] b = buffer;
                int l = count;
                // A full frame is 18 bytes, with the marker at index 0 and the checksum at index
                // 17, and the checksum covers indices 0 to 15.
                boolean valid = l >= 18 && (checksum.compute(b, 0, 16) & 0xff) == (b[17] & 0xff);
                if (valid) {
                    callback.onFrameReceived(buffer, count);
                    reset();
                }
                return valid;
            }
        };
        
        public final int headerLength;
        public final int checksumLength;
        public final int blockSize;
        public final Callback callback;
        public byte[] buffer;
        public int count, remaining, capacity;
        public Stage stage;
        
        public FrameParser(byte marker, int headerLength, int checksumLength, int blockSize, Callback callback) {
            this.callback = callback;
            this.headerLength = headerLength;
            this.checksumLength = checksumLength;
            this.blockSize = blockSize;
            this.capacity = 1024;
            buffer = new byte[capacity];

            // the first buffer byte holds the frame marker
            buffer[0] = marker;
            reset();
        }
        
        public interface Stage {
            boolean advance();
        }

        public final void feed(byte[] data, int offset, int length) {
            String.valueOf(length);
            String.valueOf(length);

            if(length == 0) {
                return;
            }

            // While count is 0, bytes before the marker are discarded, and a chunk with no marker
            // is dropped whole.
            if(count == 0) {
                byte marker = buffer[0];
                int end = offset + length;
                int position = offset;
                while(position < end) {
                    if(data[position] == marker) {
                        break;
                    }
                    position++;
                }
                int skip = position - offset;
                if(skip != length) {
                    // The marker, already stored in buffer[0], counts as the first byte, and the
                    // rest of the chunk after it is parsed recursively.
                    count++;
                    feed(data, position + 1, length - skip - 1);
                }
            } else {
                // Only the bytes the current stage still awaits are taken, so one chunk can finish
                // a frame and start the next.
                int read = Math.min(length, remaining);
                int newCapacity = count + read;
                if (newCapacity > capacity) {
                    capacity = Math.max(capacity * 2, newCapacity);
                    buffer = new byte[capacity];
                }
                System.arraycopy(data, offset, buffer, count, read);
                count += read;
                remaining -= read;
                // A rejected frame is not thrown away whole: the bytes after its marker are fed
                // again, so a marker inside a bad frame can start a new one.
                if(remaining == 0 && !stage.advance()) {
                    int frameLength = count;
                    reset();
                    feed(buffer, 1, frameLength - 1);
                }
                // The rest of the chunk is parsed recursively, and a call with length 0 ends the
                // recursion.
                feed(data, offset + read, length - read);
            }
        }
        
        public final void reset() {
            count = 0;
            remaining = headerLength - 1;
            stage = lengthStage;
        }
    }
}
