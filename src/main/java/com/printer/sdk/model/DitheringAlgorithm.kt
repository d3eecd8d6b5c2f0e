package com.printer.sdk.model

/**
 * Dithering algorithms for image processing
 */
enum class DitheringAlgorithm {
    /**
     * Simple threshold-based binarization
     */
    THRESHOLD,
    
    /**
     * Error diffusion dithering
     */
    DIFFUSION,
    
    /**
     * Cluster dithering
     */
    CLUSTER
}
