package JalraTor;

import java.math.BigInteger;

/**
 * Sieves the candidates start + step * i up to limit, skipping those that are
 * multiples of the primes in a small-prime table.
 */
public class BigIntegerSieve
{
    private BigInteger start, limit, step;
    private int index;
    private int [] primes;
    private boolean[] sieve;

    // Largest odd value tested when building the small-prime table.
    static final private int MAX_PRIME = 32719;
    // Number of entries in the small-prime table.
    static final int nPrimes = 3511;

    public BigIntegerSieve(BigInteger start, BigInteger limit, BigInteger step) throws CryptoException
    {
        primes = new int[nPrimes];
        this.start = start;
        this.limit = limit;
        this.step = step;
        index = 0;
        buildPrimes();
        initSieve();
    }

    // Fills the table with 1 followed by the odd primes up to MAX_PRIME.
    void buildPrimes()
    {
        // Slot 0 holds 1, so the trial-division loop begins at j = 1 to skip it.
        int count = 1, test = 3, j, index = 0;
        primes[index++] = 1;

        // Trial divide [3, MAX_PRIME] to build a list of primes in increasing order.
        while (test <= MAX_PRIME) {
            for (j = 1; j < count && test % primes[j] != 0; j++) { }
            if (j == count) {
                primes[index] = test;
                // Trial division uses at most the first 53 odd primes.
                count = 54 < index ? 54 : index;
                index++;
            }
            test += 2;
        }
    }

    public BigInteger next() throws CryptoException {

        // Look for the next unmarked position
        int i;
        for (i = index; i < sieve.length; i++) {
            if (!sieve[i])
                break;
        }
        index = i;

        // Finished this block?
        if (index == sieve.length) {
            // Move start up for the next block
            start = start.add(step.multiply(BigInteger.valueOf(sieve.length)));
            // Stops with null once the next block would begin past limit.
            if (start.compareTo(limit) > 0) {
                // We are done
                return null;
            }
            index = 0;
            initSieve();
            // Return the next candidate from the new sieve
            return next();
        }

        // Found a candidate to return
        index++;
        // index was already incremented, so index - 1 is the position just found; with start 100,
        // step 2 and position 3 the result is 106.
        return start.add(step.multiply(BigInteger.valueOf(index-1)));

    }

    /**
     * Set up a sieve block starting at the current start value.
     * @throws CryptoException if the step is zero
     */
    void initSieve() throws CryptoException {
        int i, multiplier;
        BigInteger r;
        // Allocate the sieve for this block.
        if (step.equals(BigInteger.ZERO)) {
            throw new CryptoException("m_Step should not be ZERO.");
        }
        // Count of candidates from start to limit inclusive, capped at 32768 per block; with start
        // 1, limit 21 and step 2 this gives 11.
        int nQs = limit.subtract(start).divide(step).add(BigInteger.ONE).min(BigInteger.valueOf(32768)).intValue();
        int max = 32768;
        sieve = new boolean[nQs < max ? nQs : max];

        for (i = 0; i < nPrimes; i++) {
            // modInverse throws ArithmeticException when step shares a factor with the prime;
            // such primes are skipped.
            try {
                r = step.modInverse(BigInteger.valueOf(primes[i]));
            } catch (ArithmeticException e) {
                continue;
            }
            multiplier = r.intValue();
            markMultiples(sieve, primes[i], start, step, multiplier);
        }
    }

    /**
     * Marks every position whose candidate qStart + qStep * i is a multiple of p,
     * using mInv, the inverse of qStep modulo p.
     */
    void markMultiples(boolean[] isMultiple, int p, BigInteger qStart, BigInteger qStep, int mInv)
    {
        if (mInv <= 0)
            return;

        // First position whose candidate is divisible by p.
        int firstMultiple = (p - qStart.mod(BigInteger.valueOf(p)).intValue()) * mInv % p;

        // For a small start, the prime p itself is not marked.
        int bitLength = (qStart.bitLength() + 31) / 32;
        // A start that fits in one 32-bit word may itself reach p, and p is prime, so that
        // position is skipped.
        if (bitLength <= 1) {
            if (qStart.add(qStep.multiply(BigInteger.valueOf(firstMultiple))).intValue() == p)
                firstMultiple += p;
        }

        // Mark every p-th position from there.
        while (firstMultiple < sieve.length) {
            isMultiple[firstMultiple] = true;
            firstMultiple += p;
        }
    }
}
