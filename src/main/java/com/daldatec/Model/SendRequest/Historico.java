/*
 * Mutable record of one sent order: a numeric id, the time as text, the order and the reply as
 * text, and data as a long.
 */
package com.daldatec.Model.SendRequest;

/**
 * One order sent, with receive's reply, as kept in historico.sqlite.
 */
public class Historico {

    /**
     * A long, the width that SQLite row ids take.
     */
    private long id;
    private String hora;
    private String pedido;
    private String resposta;
    /**
     * data is a long while hora is text; this class fixes neither their format nor their unit.
     */
    private long data;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getHora() {
        return hora;
    }

    public void setHora(String hora) {
        this.hora = hora;
    }

    public String getPedido() {
        return pedido;
    }

    public void setPedido(String pedido) {
        this.pedido = pedido;
    }

    public String getResposta() {
        return resposta;
    }

    public void setResposta(String resposta) {
        this.resposta = resposta;
    }

    public long getData() {
        return data;
    }

    public void setData(long data) {
        this.data = data;
    }
}
