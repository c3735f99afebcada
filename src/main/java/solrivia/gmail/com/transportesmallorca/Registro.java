/*
 * Plain holder for one saved-stop row: setters fill the id, code and name, but only the code and
 * the name can be read back.
 */
package solrivia.gmail.com.transportesmallorca;

/**
 * A saved stop: its row id, its stop code and its name.
 */
public class Registro {

    private int id;
    private int codigo;
    private String nombre;

    public int getCodigo() {
        return codigo;
    }

    public String getNombre() {
        return nombre;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

}
