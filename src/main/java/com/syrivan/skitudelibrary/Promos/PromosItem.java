/*
 * Plain holder for one promotion as text. Every field is a String filled one by one through
 * setters. Getters cover what PromosItemAdapter shows (photo, title, slogan, shop name, price,
 * discount) plus the id, shop id, description and coupon URL. Nothing is parsed or checked, so any
 * value may be null or empty.
 */
package com.syrivan.skitudelibrary.Promos;

/** A shop promotion (row of the promos table). */
public class PromosItem {

    /**
     * All seventeen values, including the start and end dates, price and discount, are kept as
     * unparsed strings, so any formatting or date comparison is left to whoever reads them.
     */
    private String id, id_shop, titulo, slogan, descripcion, condiciones, fechainicio, fechafinal, foto, foto2, url,
            precio, descuento, tipo, status, url_coupon, nomEstabliment;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getId_shop() { return id_shop; }
    public void setId_shop(String id_shop) { this.id_shop = id_shop; }

    public String getTitulo() { return titulo; }
    public void setTitulo(String titulo) { this.titulo = titulo; }

    public String getSlogan() { return slogan; }
    public void setSlogan(String slogan) { this.slogan = slogan; }

    public String getDescripcion() { return descripcion; }
    public void setDescripcion(String descripcion) { this.descripcion = descripcion; }

    public void setCondiciones(String condiciones) { this.condiciones = condiciones; }

    public void setFechainicio(String fechainicio) { this.fechainicio = fechainicio; }

    public void setFechafinal(String fechafinal) { this.fechafinal = fechafinal; }

    public String getFoto() { return foto; }
    public void setFoto(String foto) { this.foto = foto; }

    public void setFoto2(String foto2) { this.foto2 = foto2; }

    public void setUrl(String url) { this.url = url; }

    /**
     * The adapter shows price and discount together as "price → discount", leaving out whichever
     * part is empty.
     */
    public String getPrecio() { return precio; }
    public void setPrecio(String precio) { this.precio = precio; }

    public String getDescuento() { return descuento; }
    public void setDescuento(String descuento) { this.descuento = descuento; }

    public void setTipo(String tipo) { this.tipo = tipo; }

    public void setStatus(String status) { this.status = status; }

    public String getUrl_coupon() { return url_coupon; }
    public void setUrl_coupon(String url_coupon) { this.url_coupon = url_coupon; }

    public String getNomEstabliment() { return nomEstabliment; }
    public void setNomEstabliment(String nomEstabliment) { this.nomEstabliment = nomEstabliment; }
}
