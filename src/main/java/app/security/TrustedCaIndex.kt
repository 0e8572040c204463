package app.security

import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

/**
 * Simple trust-anchor source backed by a fixed collection of CA certificates.
 *
 * @param caCerts Trusted CA certificates.
 */
class TrustedCaIndex(vararg caCerts: X509Certificate) : TrustAnchorSource {
    /**
     * Several CA certificates may share one subject, so each subject maps to a set. Identical
     * certificates collapse into one entry, and subjects keep the order they were first given in.
     */
    val certsBySubject: LinkedHashMap<X500Principal, Set<X509Certificate>> =
        LinkedHashMap(caCerts.groupBy { it.subjectX500Principal }.mapValues { it.value.toSet() })

    /**
     * Returns the first known issuer certificate capable of verifying [certificate],
     * or null if no matching (and verifying) trust anchor is available.
     */
    override fun findIssuerCertificate(certificate: X509Certificate): X509Certificate? {
        // Candidates are found by the child's issuer name; an unknown issuer returns null without
        // any signature check.
        val candidates = certsBySubject[certificate.issuerX500Principal] ?: return null

        // A subject match is not sufficient by itself: the key must also successfully verify the
        // child certificate before we treat it as a valid trust anchor.
        return candidates.firstOrNull { issuer ->
            try {
                certificate.verify(issuer.publicKey)
                true
            } catch (e: Exception) {
                // Any verification failure, such as a wrong key or an unsupported algorithm, skips
                // this candidate and tries the next one.
                false
            }
        }
    }

    /**
     * Equality and the hash code both depend only on the subject-to-certificates map, so they stay
     * consistent.
     */
    override fun equals(other: Any?): Boolean =
        other === this || (other is TrustedCaIndex && other.certsBySubject == certsBySubject)

    override fun hashCode(): Int = certsBySubject.hashCode()
}
