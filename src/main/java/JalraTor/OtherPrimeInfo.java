package JalraTor;

/**
 * One OtherPrimeInfo SEQUENCE of a multi-prime RSA key (prime, exponent, coefficient), kept as
 * its encoded content.
 */
class OtherPrimeInfo extends BerElement {
    public OtherPrimeInfo() {
        expectedTag = 48;
    }
}
