/*
 * Names the three care areas that a grouper run and a case's tariff system are matched on.
 */
package splg.data.fallzuteilung;

public enum Bereich {
    Akutsomatik,
    Psychiatrie,
    Rehabilitation
}
