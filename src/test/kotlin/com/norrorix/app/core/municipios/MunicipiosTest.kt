/*
 * Checks the municipality lookup, which reads its catalogue from the app's assets through the
 * application Context. One test covers free-text search over "Municipio - Departamento" text; the
 * other covers the department list and the cities filtered by department.
 */
package com.norrorix.app.core.municipios

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MunicipiosTest {
    private val contexto = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun buscaEnElCatalogoDeLosAssetsSinTildesNiMayusculas() {
        // "Municipio - Departamento" as one text, accents and case ignored.
        val resultado = Municipios.buscar(contexto, "bogota - bogota")
        // The first match for this text is the one with code 11001.
        assertEquals("11001", resultado.first().codigo)
        // Names that start with the text come first.
        val sanJose = Municipios.buscar(contexto, "san jose")
        // The result is exactly these two names, in this order.
        assertEquals(listOf("San José de Cúcuta", "San José del Guaviare"), sanJose.map { it.nombre })
        // A blank query returns nothing rather than the whole catalogue.
        assertTrue(Municipios.buscar(contexto, "   ").isEmpty())
    }

    @Test
    fun losDosCuadrosFiltranCiudadesPorDepartamento() {
        assertTrue("Antioquia" in Municipios.departamentos(contexto))
        // The department is passed in capitals but matches "Antioquia", and the empty city text
        // lists all of its cities.
        val ciudades = Municipios.buscarCiudades(contexto, "", "ANTIOQUIA")
        assertTrue(ciudades.isNotEmpty() && ciudades.all { it.departamento == "Antioquia" })
        // With no department chosen, the city search returns nothing.
        assertTrue(Municipios.buscarCiudades(contexto, "", null).isEmpty())
        assertEquals(listOf("Valle del Cauca"), Municipios.buscarDepartamentos(contexto, "valle"))
    }
}
