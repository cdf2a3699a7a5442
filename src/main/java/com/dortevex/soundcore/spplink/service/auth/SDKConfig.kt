package com.dortevex.soundcore.spplink.service.auth

import com.dortevex.soundcore.spplink.utils.CommonLogUtil

/**
 * SDK Global Configuration
 *
 * Manage global configurations of SDK, including environment settings, API addresses, debug modes, etc.
 *
 */
object SDKConfig {

    private const val TAG = "SDKConfig"

    // Base URLs for different environments
    private const val PROD_AUTH_SERVER_URL = "https://speaker-api.example"
    private const val DEV_AUTH_SERVER_URL = "https://speaker-api-ci.example"


    // License Public Keys for different environments
    // Development environment public key
    private const val DEV_LICENSE_PUBLIC_KEY = """-----BEGIN RSA PUBLIC KEY-----
MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3/cbJAM+X0C2mEXXTHWg
8RwygSLXI5YAbcVuXFM7OveyNLL7NTDLnm9EOe4lVg4MmtuMU9DPeDcXzKlrWJyC
pbeQMuYBtnKM5EYzoiT2NPReozhQqBNTo+Igf0tM8lhB2h1GrBxZ0R8Vp9heVXZf
9eKexZWaTEKXhA5z6WDhCYlft2MfnQR3Nqm7g/r0YJWO63BEjGt5MlHq5PjTovC7
ikMay+bmkVloYt6EFr89WLdwpA1uOZXNrNabGjOMWe3/UjZTf0L6j1oXVRUSkS+H
+abblJTwI7Ca1d3WMrb70EsBfzZR0dW3qWg5WiLkJStwGKXWw0vmnm2A0Jl92Ioj
7QIDAQAB
-----END RSA PUBLIC KEY-----"""

    // Production environment public key
    private const val PROD_LICENSE_PUBLIC_KEY = """-----BEGIN RSA PUBLIC KEY-----
MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvfTY02+BoSWWIkGZruHq
zxdJ3NESQHjcHGEqQerr56LcehDPgw03kVu41X3LFIjL35qa5qaBBVdFOXhboUuR
uDCQSOzLLk3iaH8fwa6kL2baeWoakq7ooSQ7SrGS+BOa9QL+mmvNEyIAubmMiqt8
j+n0vZoiPxc/D9YIh02AvrCQQT3c5ULB2jFX77Z7l8CKhtHnIrSEG6b1BiIam9WT
Rf+Tou4DpbYltwk80tnv4hLUq22dCEzCe4HI6BhptRRBjakiKdhs0wsgRv8FHryj
/zNB/y9CwIoXtwa9jlFIFt+oa8EQKGT2+1N6FQSVL8PoN8ufGh6uVi0IhIhNaLOy
3wIDAQAB
-----END RSA PUBLIC KEY-----"""

    // Current environment
    private var current_environment: SDKEnvironment = SDKEnvironment.DEVELOPMENT

    // Debug mode switch
    private var isDebugMode: Boolean = true

    /**
     * Set SDK running environment.
     *
     * Affects API addresses and License public key.
     *
     */
    fun setEnvironment(environment: SDKEnvironment) {
        current_environment = environment
        CommonLogUtil.i(TAG, "SDK environment set to: ${environment.name}")
    }

    /**
     * Get current environment.
     */
    fun getCurrentEnvironment(): SDKEnvironment = current_environment

    /**
     * Get current authentication server base URL.
     * Returns the corresponding base URL according to the current environment setting.
     *
     */
    fun getAuthServerUrl(): String {
        val url = when (current_environment) {
            SDKEnvironment.DEVELOPMENT -> DEV_AUTH_SERVER_URL
            SDKEnvironment.PRODUCTION -> PROD_AUTH_SERVER_URL
        }
        CommonLogUtil.d(TAG, "Get auth server URL: $url (environment: ${current_environment.name})")
        return url
    }

    /**
     * Get License Public Key for current environment.
     * Returns the corresponding public key according to the current environment setting.
     *
     */
    fun getLicensePublicKey(): String {
        val key = when (current_environment) {
            SDKEnvironment.DEVELOPMENT -> DEV_LICENSE_PUBLIC_KEY
            SDKEnvironment.PRODUCTION -> PROD_LICENSE_PUBLIC_KEY
        }
        CommonLogUtil.d(TAG, "Get license public key for environment: ${current_environment.name}")
        return key
    }

    /**
     * Set whether debug mode is enabled.
     *
     */
    fun setDebugMode(debug: Boolean) {
        isDebugMode = debug
        CommonLogUtil.i(TAG, "SDK debug mode set to: $debug")
    }

    /**
     * Check if in debug mode.
     */
    fun isDebugMode(): Boolean = isDebugMode
}
