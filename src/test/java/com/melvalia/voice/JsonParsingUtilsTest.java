/*
 * Feeds JsonParsingUtils.parsingListEffectObject the shipped effects.dat asset and hand-built JSON
 * arrays. OK is one valid effect, and parse wraps any number of items into one array string. The
 * tests pin the shipped names, order and two images, the defaults for keys left out, and that one
 * bad item turns the whole result into null.
 */
package com.melvalia.voice;

import com.melvalia.voice.dataMng.JsonParsingUtils;
import com.melvalia.voice.object.EffectObject;
import com.melvalia.voice.utils.IOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** effects.dat and the parser's rules. */
@RunWith(RobolectricTestRunner.class)
public class JsonParsingUtilsTest {

    private static final String OK = "{\"id\":\"1\",\"name\":\"Cave\",\"pitch\":-2,\"rate\":5,\"flanger\":true,\"reverb\":[]}";

    private static List<EffectObject> parse(String... items) {
        return JsonParsingUtils.parsingListEffectObject("[" + String.join(",", items) + "]");
    }

    @Test
    public void shippedEffectsParseToTheTwelve() {
        List<EffectObject> list = JsonParsingUtils.parsingListEffectObject(
                IOUtils.readStringFromAssets(RuntimeEnvironment.getApplication(), "effects.dat"));
        List<String> names = new ArrayList<>();
        for (EffectObject e : list) {
            names.add(e.getName());
        }
        // "Squirrel " with a trailing space is its own first entry, told apart from the eighth by
        // its image below.
        assertEquals(Arrays.asList("Squirrel ", "Giant", "Roboto", "Cave", "Monster", "Nervous", "Drunk",
                "Squirrel", "Baby", "Call", "Duck", "Old Man"), names);
        assertEquals(R.mipmap.ic_effect_squirrel_2, list.get(0).getImage());
        assertEquals(R.mipmap.ic_effect_squirrel, list.get(7).getImage());
    }

    @Test
    public void requiredKeysReverbAndOptionalKeys() {
        EffectObject plain = parse(OK).get(0);
        assertEquals(-2, plain.getPitch());
        assertEquals(5, plain.getRate());
        assertTrue(plain.isFlanger());
        assertFalse(plain.isReverse());
        assertFalse(plain.isEcho());
        // An empty reverb array and an absent eq both give null, not empty arrays.
        assertNull(plain.getReverb());
        assertNull(plain.getEq());

        EffectObject full = parse(OK.replace("\"reverb\":[]",
                "\"reverse\":true,\"echo\":true,\"reverb\":[1,2,3,4],\"eq\":[5,6,7]")).get(0);
        assertTrue(full.isReverse());
        assertTrue(full.isEcho());
        // A four-value reverb array keeps only its first three values.
        assertArrayEquals(new float[]{1, 2, 3}, full.getReverb(), 0f);
        assertArrayEquals(new float[]{5, 6, 7}, full.getEq(), 0f);

        // One invalid item nulls the whole list instead of shortening it: here a missing rate,
        // then a reverb of only two values.
        assertNull(parse(OK, OK.replace("\"rate\":5,", "")));
        assertNull(parse(OK, OK.replace("\"reverb\":[]", "\"reverb\":[1,2]")));
        // An empty array and an empty string also give null rather than an empty list.
        assertNull(parse());
        assertNull(JsonParsingUtils.parsingListEffectObject(""));
    }
}
