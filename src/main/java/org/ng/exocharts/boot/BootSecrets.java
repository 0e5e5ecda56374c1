package org.ng.exocharts.boot;

public class BootSecrets {
    public static final String PUBLIC_KEY_B64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxVMusZSLaVQGWD3ZuZTJvDUXlDGZkE6OyVYxggMZgHexqaaMBbuMov4vY/DY5RXc5X06bso9BP1tVFR7NGB4mrkzR3aIInoMXmLQMneftLhno0j/wmDD6BaIyjLD0KzeJr1Ux4ipINYmg40KvS0t/U+kpFQU02V0GQ7qChyqlVDEoWnlko+YffSGf1z/9jDQwSaiW58nre4eYbzhaHbQzGtC6Kif9GPZCzEoSqgDQRTFVElboOT3m+nBfR/pi0wPtguffTiIilIYgxQWicrXbQB/C+3izGlRm6D+dhmwJP4Xw3wlR9HAHTlnh0xdOXsK//95aLEp4aIZYokn7k5/fwIDAQAB";
    public static final String HMAC_KEY_B64 = "UNUSED";
}
