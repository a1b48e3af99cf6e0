/*
 * GrouperLicenseChecker maps a Bereich to its module by name through valueOf.
 */
package splg.license;

/**
 * The Bereiche a licence can hold; the names are those of splg.data.fallzuteilung.Bereich.
 */
public enum GrouperLicenseModule {
	Akutsomatik,
	Psychiatrie,
	Rehabilitation
}
