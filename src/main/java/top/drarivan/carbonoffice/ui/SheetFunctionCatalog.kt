/*
 * Holds a fixed, hand-written list of spreadsheet functions, each with a display syntax, a
 * one-line description and a category label, together with the category names derived from that
 * list. The syntax strings separate arguments with semicolons and mark optional ones with square
 * brackets. categories puts ALL first, then each distinct category in the order of its first
 * appearance in functions.
 */
package top.drarivan.carbonoffice.ui

/** The functions the insert-function dialog offers, by category (Spanish names, as typed in cells). */
internal object SheetFunctionCatalog {
    /**
     * category must match the other entries' labels exactly, because categories is built from
     * these strings and a spelling variant would appear as a new category.
     */
    class Function(val name: String, val syntax: String, val description: String, val category: String)

    /**
     * A pseudo-category that heads categories; no entry in functions carries it.
     */
    const val ALL = "Todas"

    /**
     * The order here sets both the order of the entries and, through distinct, the order of the
     * categories. Keeping each category's entries together keeps its functions adjacent.
     */
    val functions: List<Function> = listOf(
        Function("SUMA", "SUMA(número1; [número2]; ...)", "Suma todos los números de un rango", "Matemáticas"),
        Function("PRODUCTO", "PRODUCTO(número1; [número2]; ...)", "Multiplica todos los números", "Matemáticas"),
        Function("REDONDEAR", "REDONDEAR(número; decimales)", "Redondea un número a los decimales indicados", "Matemáticas"),
        Function("ABS", "ABS(número)", "Valor absoluto de un número", "Matemáticas"),
        Function("RAIZ", "RAIZ(número)", "Raíz cuadrada de un número", "Matemáticas"),
        Function("SUMAR.SI", "SUMAR.SI(rango; criterio; [rango_suma])", "Suma las celdas que cumplen un criterio", "Matemáticas"),
        Function("PROMEDIO", "PROMEDIO(número1; [número2]; ...)", "Media aritmética de los argumentos", "Estadística"),
        Function("MAX", "MAX(número1; [número2]; ...)", "Valor máximo de una lista", "Estadística"),
        Function("MIN", "MIN(número1; [número2]; ...)", "Valor mínimo de una lista", "Estadística"),
        Function("CONTAR", "CONTAR(valor1; [valor2]; ...)", "Cuenta las celdas con números", "Estadística"),
        Function("CONTARA", "CONTARA(valor1; [valor2]; ...)", "Cuenta las celdas que no están vacías", "Estadística"),
        Function("CONTAR.SI", "CONTAR.SI(rango; criterio)", "Cuenta las celdas que cumplen un criterio", "Estadística"),
        Function("MEDIANA", "MEDIANA(número1; [número2]; ...)", "Mediana de los números dados", "Estadística"),
        Function("CONCATENAR", "CONCATENAR(texto1; [texto2]; ...)", "Une varios textos en uno", "Texto"),
        Function("IZQUIERDA", "IZQUIERDA(texto; [núm_caracteres])", "Primeros caracteres de un texto", "Texto"),
        Function("DERECHA", "DERECHA(texto; [núm_caracteres])", "Últimos caracteres de un texto", "Texto"),
        Function("LARGO", "LARGO(texto)", "Número de caracteres de un texto", "Texto"),
        Function("MAYUSC", "MAYUSC(texto)", "Convierte un texto a mayúsculas", "Texto"),
        Function("MINUSC", "MINUSC(texto)", "Convierte un texto a minúsculas", "Texto"),
        Function("ESPACIOS", "ESPACIOS(texto)", "Quita los espacios sobrantes", "Texto"),
        Function("SI", "SI(prueba_lógica; [valor_si_verdadero]; [valor_si_falso])", "Devuelve un valor u otro según una condición", "Lógica"),
        Function("Y", "Y(lógico1; [lógico2]; ...)", "VERDADERO si todos los argumentos lo son", "Lógica"),
        Function("O", "O(lógico1; [lógico2]; ...)", "VERDADERO si algún argumento lo es", "Lógica"),
        Function("NO", "NO(lógico)", "Invierte un valor lógico", "Lógica"),
        Function("SI.ERROR", "SI.ERROR(valor; valor_si_error)", "Otro valor si el primero es un error", "Lógica"),
        Function("HOY", "HOY()", "Fecha de hoy", "Fecha"),
        Function("AHORA", "AHORA()", "Fecha y hora actuales", "Fecha"),
        Function("FECHA", "FECHA(año; mes; día)", "Fecha a partir de año, mes y día", "Fecha"),
        Function("DIAS", "DIAS(fecha_final; fecha_inicial)", "Días entre dos fechas", "Fecha"),
        Function("BUSCARV", "BUSCARV(valor; matriz; columna; [ordenado])", "Busca un valor en la primera columna", "Búsqueda"),
        Function("BUSCARX", "BUSCARX(valor; matriz_búsqueda; matriz_devuelta)", "Busca un valor y devuelve su correspondiente", "Búsqueda"),
        Function("INDICE", "INDICE(matriz; fila; [columna])", "Valor en una posición de un rango", "Búsqueda"),
        Function("COINCIDIR", "COINCIDIR(valor; matriz; [tipo])", "Posición de un valor en un rango", "Búsqueda"),
    )

    /**
     * With the entries above, this yields Todas, Matemáticas, Estadística, Texto, Lógica, Fecha
     * and Búsqueda, seven items in all. distinct keeps the first occurrence, so a later entry in
     * an earlier category does not reorder the list.
     */
    val categories: List<String> = listOf(ALL) + functions.map { it.category }.distinct()
}
