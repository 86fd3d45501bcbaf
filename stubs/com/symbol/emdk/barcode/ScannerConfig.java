// Stand-in for the Zebra device's EMDK SDK, which is not served: the scanner settings that the plugin sets.
package com.symbol.emdk.barcode;

/**
 * Holds the decoder and imager settings as nested public fields, starting at false, OFF and zero,
 * and copy() duplicates all five into a new config.
 */
public class ScannerConfig {
    public enum IlluminationMode { ON, OFF }

    public static class DecoderParams {
        public static class Upce0 {
            public boolean convertToUpca;
        }

        public static class I2of5 {
            public boolean enabled;
        }

        public final Upce0 upce0 = new Upce0();
        public final I2of5 i2of5 = new I2of5();
    }

    public static class ReaderParams {
        public static class ReaderSpecific {
            public static class ImagerSpecific {
                public IlluminationMode illuminationMode = IlluminationMode.OFF;
                public int beamTimer;
                public int illuminationBrightness;
            }

            public final ImagerSpecific imagerSpecific = new ImagerSpecific();
        }

        public final ReaderSpecific readerSpecific = new ReaderSpecific();
    }

    public final DecoderParams decoderParams = new DecoderParams();
    public final ReaderParams readerParams = new ReaderParams();

    /** A copy, so that a change counts only once it is set on the scanner. */
    ScannerConfig copy() {
        ScannerConfig copy = new ScannerConfig();
        copy.decoderParams.upce0.convertToUpca = decoderParams.upce0.convertToUpca;
        copy.decoderParams.i2of5.enabled = decoderParams.i2of5.enabled;
        ReaderParams.ReaderSpecific.ImagerSpecific from = readerParams.readerSpecific.imagerSpecific;
        ReaderParams.ReaderSpecific.ImagerSpecific to = copy.readerParams.readerSpecific.imagerSpecific;
        to.illuminationMode = from.illuminationMode;
        to.beamTimer = from.beamTimer;
        to.illuminationBrightness = from.illuminationBrightness;
        return copy;
    }
}
