/*
 * Plain holder for a received package's type, sender, recipient, time, monitoring flag, source and
 * payload, used through public fields.
 */
package com.drabeza.chat.kamikaze.bean.kmk;

import com.drabeza.chat.kamikaze.enums.KamikazePackageSource;
import com.drabeza.chat.kamikaze.enums.KamikazePackageType;

public class KamikazePackageResponse {
    public KamikazePackageType type;
    public String from;
    public String to;
    public long timestamp;
    public boolean monitored;
    public KamikazePackageSource source;
    public KamikazePayloadBase payloadBase;
}
