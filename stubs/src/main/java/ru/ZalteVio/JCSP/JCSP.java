/*
 * Registers one KeyPairGenerator, GOST3410_2012_256. Each generateKeyPair builds a new Bouncy
 * Castle ECGOST3410-2012 generator on Tc26-Gost-3410-12-256-paramSetA. initialize checks only the
 * 256 size or the two spec types, ignores the specs' contents and keeps the random.
 */
package ru.ZalteVio.JCSP;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.ZalteVio.JCP.spec.NameAlgIdSpec;
import ru.ZalteVio.JCSP.params.PasswordParamsSpec;

/**
 * Stand-in for the ZalteVio CSP's JCA provider (the CSP can't be had here). It serves the GOST R
 * 34.10-2012 256-bit key pair generator and hands the key generation on to Bouncy Castle.
 */
public final class JCSP extends Provider {

    public JCSP() {
        super("JCSP", "1.0", "Stand-in of the ZalteVio CSP provider over Bouncy Castle");
        put("KeyPairGenerator.GOST3410_2012_256", Gost2012KeyPairGenerator.class.getName());
    }

    public static final class Gost2012KeyPairGenerator extends KeyPairGeneratorSpi {
        private SecureRandom random = new SecureRandom();

        @Override
        public void initialize(int keysize, SecureRandom random) {
            if (keysize != 256) {
                throw new IllegalArgumentException("Only 256-bit keys are served, not " + keysize);
            }
            this.random = random;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof NameAlgIdSpec) && !(params instanceof PasswordParamsSpec)) {
                throw new InvalidAlgorithmParameterException("Unsupported parameters: " + params);
            }
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                final KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410-2012", new BouncyCastleProvider());
                generator.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"), random);
                return generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException("GOST R 34.10-2012 key generation failed", e);
            }
        }
    }
}
