package app.security

import java.security.cert.X509Certificate

/**
 * Finds the trusted CA certificate that issued a certificate.
 */
interface TrustAnchorSource {
    fun findIssuerCertificate(certificate: X509Certificate): X509Certificate?
}
