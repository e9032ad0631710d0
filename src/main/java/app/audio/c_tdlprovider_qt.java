/*
 * Provides capture lines by creating a QTTargetDataLine for the requested sample rate.
 */
package app.audio;

import javax.sound.sampled.TargetDataLine;

class c_tdlprovider_qt extends DataLineProvider
{
    
    final TargetDataLine openLine(int sampleRate) throws Exception
    {
        return new QTTargetDataLine(sampleRate);
    }
    
    
}
