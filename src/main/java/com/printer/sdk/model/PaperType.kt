package com.printer.sdk.model

/**
 * Paper type options for thermal printing
 */
enum class PaperType {
    /**
     * Continuous roll paper
     */
    CONTINUOUS,
    
    /**
     * Label paper
     */
    LABEL,
    
    /**
     * Black mark paper (2 inch), black mark on front side
     */
    BLACK_MARK_FRONT_2INCH,
    
    /**
     * Black mark paper (3 inch), black mark on front side
     */
    BLACK_MARK_FRONT_3INCH,
    
    /**
     * Black mark paper (2 inch), black mark on back side
     */
    BLACK_MARK_BACK_2INCH,
    
    /**
     * Black mark paper (3 inch), black mark on back side
     */
    BLACK_MARK_BACK_3INCH
}
