package ch.dallarix.commons.utils.license;

/**
 * Inline checks of a licensed application (see LicensedApplication.getInlineChecks).
 * 
 */
public class InlineChecks {
}
