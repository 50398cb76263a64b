/*
 * Identity object for a slope, lift or route: the chained constructors fill optional fields, and
 * equality and hashing use idPiste alone so it works as a hash key.
 */
package com.syrivan.skitudelibrary.POIs;

/** Key of a slope, lift or route in the node maps; equal by id only. */
public class ItemPiste {

    private int idPiste;
    private String name;
    private String dificultat;
    /**
     * Stays 1 unless a constructor taking openingState sets it; reference likewise stays 0.
     */
    private int openingState = 1;
    private int reference;

    public ItemPiste(int idPiste) {
        this.idPiste = idPiste;
    }

    public ItemPiste(int idPiste, String name) {
        this(idPiste);
        this.name = name;
    }

    /**
     * With two strings, dificultat comes before name, unlike the (id, name, state, reference)
     * overload.
     */
    public ItemPiste(int idPiste, String dificultat, String name) {
        this(idPiste, name);
        this.dificultat = dificultat;
    }

    public ItemPiste(int idPiste, String name, int openingState, int reference) {
        this(idPiste, name);
        this.openingState = openingState;
        this.reference = reference;
    }

    public ItemPiste(int idPiste, String dificultat, String name, int openingState) {
        this(idPiste, dificultat, name);
        this.openingState = openingState;
    }

    public ItemPiste(int idPiste, String dificultat, String name, int openingState, int reference) {
        this(idPiste, dificultat, name, openingState);
        this.reference = reference;
    }

    public int getIdPiste() { return idPiste; }

    public String getName() { return name; }

    public String getDificultat() { return dificultat; }

    public int getOpeningState() { return openingState; }

    public int getReference() { return reference; }

    @Override
    public boolean equals(Object o) {
        // Items with the same id are equal even if name or state differ; HashMap.put with such a
        // key replaces the value but keeps the first key object.
        return o instanceof ItemPiste && ((ItemPiste) o).idPiste == idPiste;
    }

    @Override
    public int hashCode() {
        return idPiste;
    }
}
