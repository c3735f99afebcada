/*
 * Stores registros (an autoincrement id, an integer codigo and a text nombre) in a local SQLite
 * table, and offers add, lookup, list, delete and rename operations on it. SQLiteOpenHelper opens
 * the database file on the first getReadableDatabase or getWritableDatabase call. It runs onCreate
 * when the file is new and onUpgrade when the stored version differs from DATABASE_VERSION.
 * Lookups, deletes and updates all select rows by codigo rather than by id.
 */
package solrivia.gmail.com.transportesmallorca;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

public class MySQLiteHelper extends SQLiteOpenHelper{

    /**
     * Raising this value makes the next open call onUpgrade, which discards every stored row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "RegistroDB";
    private static final String TABLE_REGISTROS = "registros";

    private static final String KEY_ID = "id";
    private static final String KEY_CODIGO = "codigo";
    private static final String KEY_NOMBRE = "nombre";

    /**
     * The column order here fixes the cursor indexes 0, 1 and 2 that getRegistro reads.
     */
    private static final String[] COLUMNS = {KEY_ID,KEY_CODIGO,KEY_NOMBRE};

    public MySQLiteHelper(Context context){
        super(context, DATABASE_NAME,null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // codigo has no UNIQUE constraint, so addRegister can store several rows with one codigo;
        // callers can check registroExiste first.
        String CREATE_REGISTER_TABLE = "CREATE TABLE registros ( "+
            "id INTEGER PRIMARY KEY AUTOINCREMENT, "+
            "codigo INTEGER, "+
            "nombre TEXT )";

        db.execSQL(CREATE_REGISTER_TABLE);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Upgrading drops the table with all its rows, then rebuilds the empty schema.
        db.execSQL("DROP TABLE IF EXISTS registros");
        this.onCreate(db);

    }

    /**
     * id is left out of the values, so SQLite assigns the next AUTOINCREMENT value and any id
     * already set on the Registro is ignored.
     */
    public void addRegister(Registro register){

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CODIGO, register.getCodigo());
        values.put(KEY_NOMBRE, register.getNombre());

        db.insert(TABLE_REGISTROS,
                null,
                values);

        db.close();
    }

    /**
     * Returns true when at least one row has this codigo; with two rows of codigo 5,
     * registroExiste(5) sees a count of 2 and returns true.
     */
    public boolean registroExiste(int cod){

        boolean existe;
        SQLiteDatabase db = this.getReadableDatabase();

        // codigo is bound as text, so 42 becomes "42", and SQLite's INTEGER affinity on the column
        // makes it compare equal to a stored 42.
        Cursor cursor =
                db.query(TABLE_REGISTROS,
                        COLUMNS,
                        " codigo = ?",
                        new String[] {String.valueOf(cod)},
                        null,
                        null,
                        null,
                        null);

        if (cursor.getCount()>0){
            existe = true;
            db.close();
        }else{
            existe = false;
            db.close();
        }
        cursor.close();

        return existe;

    }

    /**
     * Returns the first row with this codigo, or null if there is none.
     */
    public Registro getRegistro(int codigo){

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor =
                db.query(TABLE_REGISTROS,
                        COLUMNS,
                        " codigo = ?",
                        new String[] {String.valueOf(codigo)},
                        null,
                        null,
                        null,
                        null);

        // moveToFirst is false for an empty result, which gives the null return; when codigo is
        // duplicated, only the first row returned is read.
        if (!cursor.moveToFirst()){
            cursor.close();
            return null;
        }

        Registro register = new Registro();
        register.setId(cursor.getInt(0));
        register.setCodigo(cursor.getInt(1));
        register.setNombre(cursor.getString(2));
        cursor.close();

        return register;

    }

    /**
     * Reads every row through a raw SELECT *, relying on the table order id, codigo, nombre to
     * match indexes 0 to 2; an empty table yields an empty list.
     */
    public List<Registro> getAllRegistros() {

        List<Registro> registros = new LinkedList<Registro>();

        String query = "SELECT  * FROM " + TABLE_REGISTROS;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                Registro registro = new Registro();
                registro.setId(cursor.getInt(0));
                registro.setCodigo(cursor.getInt(1));
                registro.setNombre(cursor.getString(2));


                registros.add(registro);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return registros;
    }

    /**
     * Removes every row with this codigo, not just one; a codigo that matches nothing is not an
     * error.
     */
    public void deleteRegistro(int codigo){

        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_REGISTROS,
                KEY_CODIGO + " = ?",
                new String[] {String.valueOf(codigo)});

        db.close();

    }

    /**
     * Only nombre changes: every row with this codigo gets the new name, while id and codigo stay
     * as they were.
     */
    public void updateRegistro(int codigo, String nombre){

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues valores = new ContentValues();
        valores.put(KEY_NOMBRE,nombre);

        db.update(TABLE_REGISTROS,
                valores,
                KEY_CODIGO + " = ?",
                new String[] {String.valueOf(codigo)});

        db.close();

    }

}
