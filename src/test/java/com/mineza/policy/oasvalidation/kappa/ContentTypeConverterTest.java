/*
 * Checks how ContentTypeConverter recognises media types regardless of case and parameters, and
 * how it turns form and XML bodies into JSON with numbers and booleans typed.
 */
package com.mineza.policy.oasvalidation.kappa;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class ContentTypeConverterTest {

    final ContentTypeConverter converter = new ContentTypeConverter();

    @Test
    void recognises_types_without_parameters_or_case() {
        assertThat(converter.isFormUrlEncoded("Application/X-WWW-Form-Urlencoded; charset=UTF-8")).isTrue();
        assertThat(converter.isFormUrlEncoded("multipart/form-data")).isFalse();
        assertThat(converter.isXml("text/xml")).isTrue();
        assertThat(converter.isXml("application/atom+xml; charset=utf-8")).isTrue();
        assertThat(converter.isXml("application/json")).isFalse();
        assertThat(converter.isKappaUnsupported("application/octet-stream")).isTrue();
        assertThat(converter.isKappaUnsupported("text/plain")).isTrue();
        assertThat(converter.isKappaUnsupported("application/problem+json")).isFalse();
        assertThat(converter.isKappaUnsupported("APPLICATION/JSON; charset=utf-8")).isFalse();
        // No Content-Type at all counts as supported, unlike text/plain or octet-stream.
        assertThat(converter.isKappaUnsupported(null)).isFalse();
    }

    @Test
    void form_bodies_become_typed_json_objects() {
        // '+' and %20 both decode to a space, -1.5e2 becomes the double -150.0, 01234 stays text
        // because the number pattern forbids a leading zero, three tag pairs collect into one
        // array, and the empty pair after the final '&' is skipped.
        assertThat(converter.convertFormUrlEncodedToJson("name=Rex+the%20dog&age=3&weight=-1.5e2&good=true&zip=01234&tag=a&tag=b&tag=c&"))
                .isEqualTo("{\"name\":\"Rex the dog\",\"age\":3,\"weight\":-150.0,\"good\":true,\"zip\":\"01234\",\"tag\":[\"a\",\"b\",\"c\"]}");
        // An empty value is the empty string, while a pair without '=', a pair with an empty name,
        // or a broken escape nulls the whole result.
        assertThat(converter.convertFormUrlEncodedToJson("empty=")).isEqualTo("{\"empty\":\"\"}");
        assertThat(converter.convertFormUrlEncodedToJson("flag")).isNull();
        assertThat(converter.convertFormUrlEncodedToJson("=value")).isNull();
        assertThat(converter.convertFormUrlEncodedToJson("name=%zz")).isNull();
    }

    @Test
    void xml_bodies_become_nested_typed_json_objects() {
        // The id attribute and the child elements become fields of one object, owner nests, and
        // the two tag elements form an array whose entries are typed one by one, so "2" becomes a
        // number.
        assertThat(converter.convertXmlToJson(
                "<pet id=\"7\"><name>Rex</name><owner><name>Ann</name><vip>false</vip></owner><tag>a</tag><tag>2</tag></pet>"))
                .isEqualTo("{\"id\":7,\"name\":\"Rex\",\"owner\":{\"name\":\"Ann\",\"vip\":false},\"tag\":[\"a\",2]}");
        // An unclosed element and plain text both give null rather than an exception.
        assertThat(converter.convertXmlToJson("<pet><name>Rex</pet>")).isNull();
        assertThat(converter.convertXmlToJson("not xml")).isNull();
    }
}
