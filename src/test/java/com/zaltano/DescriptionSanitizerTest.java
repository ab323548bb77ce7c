package com.zaltano;

import com.zaltano.util.DescriptionSanitizer;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.function.UnaryOperator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class DescriptionSanitizerTest {

    @Test
    void sanitizesAccentsSymbolsControlCharactersSpacesAndCase() {
        List<UnaryOperator<String>> sanitizers = List.of(DescriptionSanitizer::sanitizeForSearch,
                DescriptionSanitizer::sanitizeForOutput, DescriptionSanitizer::sanitizeProductDescricao);
        for (UnaryOperator<String> s : sanitizers) {
            assertEquals("PAO DE QUEIJO 500G ACAI-ORGANICO_1", s.apply("  Pão de\tQueijo\u0007 500g * (Açaí-Orgânico_1)!  "));
            assertNull(s.apply(null));
            assertEquals("", s.apply("   "));
        }
    }
}
