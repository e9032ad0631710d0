/*
 * Carries the metering mode bits read by MeteringClient.run and passed to the socket opening code.
 */
package eval.license;

import java.util.Vector;

public final class MeteringConfig
{

    public MeteringConfig()
    {
        m_meteringMode = 0;
        m_clientNo = "guest";
        m_sessionID = "";
        new Vector<>();
    }

    public int m_meteringMode;
    public java.lang.String m_clientNo;
    public java.lang.String m_sessionID;
}
