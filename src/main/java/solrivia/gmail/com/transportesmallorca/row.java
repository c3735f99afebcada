/*
 * Holds the text for one list entry: a colour code in image, plus linea, tiempo, metros and
 * destino, which adapter reads directly as public fields.
 */
package solrivia.gmail.com.transportesmallorca;

public class row {

    public String image;
    public String linea;
    public String tiempo;
    public String metros;
    public String destino;

    public row (){}

    public row(String image, String linea, String tiempo, String metros, String destino) {
        this.image = image;
        this.linea = linea;
        this.tiempo = tiempo;
        this.metros = metros;
        this.destino = destino;
    }

    /**
     * Leaves metros null; adapter never reads metros, so rows built this way display the same as
     * five-argument ones.
     */
    public row(String image, String linea, String tiempo, String destino) {
        this.image = image;
        this.linea = linea;
        this.tiempo = tiempo;
        this.destino = destino;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLinea(String linea) {
        this.linea = linea;
    }

    public void setTiempo(String tiempo) {
        this.tiempo = tiempo;
    }

    public void setMetros(String metros) {
        this.metros = metros;
    }

    public void setDestino(String destino) {
        this.destino = destino;
    }

}
