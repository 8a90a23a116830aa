/*
 * Unit tests of JsonUtil, which maps JSON text onto fixture classes whose fields are filled only
 * through setters. One test covers wrapper and primitive numbers and booleans, a String field
 * given as epoch millis and rendered in a date pattern, and a list of Longs; it also checks that a
 * class lacking a setter maps to null. The other test covers aliases, an ignored field, date
 * formats, enums, nested objects and typed lists. It also covers the template form, where the
 * caller supplies the element class for a raw list field.
 */
package com.brinevia.util.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinevia.util.json.anotation.DateFormat;
import com.brinevia.util.json.anotation.IgnoreValue;
import com.brinevia.util.json.anotation.JsonAlias;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class JsonUtilTest {

	public enum Kind { MAGE, KNIGHT }

	public static class Guild {
		private String title;
		public void setTitle(String v) { title = v; }
	}

	public static class Item {
		private int count;
		public void setCount(int v) { count = v; }
	}

	public static class Hero {
		@JsonAlias(name = {"n", "nick"}) private String name;
		private long gold;
		@IgnoreValue private String secret;
		@DateFormat(time = false, value = "yyyy-MM-dd") private Date born;
		@DateFormat private Date seen;
		private Date created;
		private Kind kind;
		private Guild guild;
		private List<Item> items;
		private List<String> tags;
		private boolean isActive;
		public void setName(String v) { name = v; }
		public void setGold(long v) { gold = v; }
		public void setBorn(Date v) { born = v; }
		public void setSeen(Date v) { seen = v; }
		public void setCreated(Date v) { created = v; }
		public void setKind(Kind v) { kind = v; }
		public void setGuild(Guild v) { guild = v; }
		public void setItems(List<Item> v) { items = v; }
		public void setTags(List<String> v) { tags = v; }
		public void setActive(boolean v) { isActive = v; }
	}

	/**
	 * rows is a raw List under the alias list, so its element type must come from the template
	 * call rather than from a generic parameter.
	 */
	public static class Page {
		private int total;
		@JsonAlias(name = {"list"}) private List rows;
		public void setTotal(int v) { total = v; }
		public void setRows(List v) { rows = v; }
	}

	public static class Stats {
		private Integer level;
		private Long score;
		private Boolean vip;
		private boolean online;
		@DateFormat(value = "yyyy-MM-dd") private String joined;
		private List<Long> ids;
		public void setLevel(Integer v) { level = v; }
		public void setScore(Long v) { score = v; }
		public void setVip(Boolean v) { vip = v; }
		public void setOnline(boolean v) { online = v; }
		public void setJoined(String v) { joined = v; }
		public void setIds(List<Long> v) { ids = v; }
	}

	/**
	 * name has no setter, and the test expects parserJson to return null for this class rather
	 * than a partly filled object.
	 */
	public static class NoSetter {
		private int count;
		private String name;
		public void setCount(int v) { count = v; }
	}

	@Test
	public void wrapperFieldsBeanBooleansDateStringsAndWrapperListsMapAndAFailedMappingGivesNull() throws Exception {
		// joined is sent as the millis of local midnight on 2020-02-03, parsed with the same
		// pattern, so formatting it back must give that date. score 9000000000 is outside the int
		// range, so it exercises the Long path.
		Stats s = new JsonUtil().parserJson("{\"level\":7,\"score\":9000000000,\"vip\":true,\"online\":true,"
				+ "\"joined\":" + new SimpleDateFormat("yyyy-MM-dd").parse("2020-02-03").getTime() + ",\"ids\":[1,2]}", Stats.class);
		assertEquals("7 9000000000 true true 2020-02-03", s.level + " " + s.score + " " + s.vip + " " + s.online + " " + s.joined);
		assertEquals(Arrays.asList(1L, 2L), s.ids);
		// The JSON has a key, name, with no setter, and the whole result must be null.
		assertNull(new JsonUtil().parserJson("{\"count\":2,\"name\":\"x\"}", NoSetter.class));
	}

	@Test
	public void jsonBecomesObjectsByAliasesDatesEnumsListsAndNesting() throws Exception {
		Hero h = new JsonUtil().parserJson("{\"nick\":\"Aria\",\"gold\":9000000000,\"secret\":\"x\",\"born\":\"1990-05-17\","
				+ "\"seen\":1700000000000,\"created\":1600000000000,\"kind\":\"KNIGHT\",\"guild\":{\"title\":\"Owls\"},"
				+ "\"items\":[{\"count\":2},{\"count\":5}],\"tags\":[\"a\",\"b\"],\"isActive\":true}", Hero.class);
		assertEquals("Aria", h.name);
		assertEquals(9000000000L, h.gold);
		assertNull(h.secret);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("1990-05-17"), h.born);
		assertEquals(new Date(1700000000000L), h.seen);
		assertEquals(new Date(1600000000000L), h.created);
		assertEquals(Kind.KNIGHT, h.kind);
		assertEquals("Owls", h.guild.title);
		assertEquals(5, h.items.get(1).count);
		assertEquals(Arrays.asList("a", "b"), h.tags);
		assertTrue(h.isActive);

		// The arguments are the field to fill (rows), the target class, Item as the element class
		// and List as the container. The test then expects rows to hold Item objects filled from
		// the list key.
		Page page = new JsonUtil().parserJsonFromTemplete("{\"total\":2,\"list\":[{\"count\":1},{\"count\":3}]}", "rows",
				Page.class, Item.class, List.class);
		assertEquals(2, page.total);
		assertEquals(3, ((Item) page.rows.get(1)).count);
	}
}
