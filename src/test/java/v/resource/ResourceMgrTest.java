/*
 * Tests HatchFactoryResourceMgr. It takes registered objects, classes and plain resources, fills
 * their setters from prefixed properties, and injects annotated fields by name, by type or from a
 * builder. It then runs the init and PostConstruct hooks, and on destory the matching teardown.
 * Service depends on the other fixtures, while Broken depends on a name nobody registers. A second
 * test routes each resource through a VResourceHandler that may swap the object.
 */
package v.resource;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.junit.jupiter.api.Test;

import v.Destoryable;
import v.Initializable;
import v.ObjBuilder;
import v.common.annotation.VIgnore;
import v.resource.annotation.VBuilderResource;
import v.resource.annotation.VResource;

public class ResourceMgrTest {

	/**
	 * propertiesPackage "store" makes keys such as "store.url" feed this resource's setters.
	 */
	@VResource(value = "store", propertiesPackage = "store")
	public static class Store implements Initializable, Destoryable {
		String url;
		String ignored = "kept";
		int inits;
		boolean destroyed;

		public void setUrl(String url) {
			this.url = url;
		}

		/**
		 * VIgnore keeps the manager from calling this setter, so "store.ignored" must leave the
		 * field at "kept".
		 */
		@VIgnore
		public void setIgnored(String ignored) {
			this.ignored = ignored;
		}

		public void init() {
			inits++;
		}

		public void destory() {
			destroyed = true;
		}
	}

	public static class TextBuilder implements ObjBuilder<StringBuilder> {
		String seed = "";

		public void setSeed(String seed) {
			this.seed = seed;
		}

		public StringBuilder build() {
			return new StringBuilder(seed);
		}

		public Class<? extends StringBuilder> getType() {
			return StringBuilder.class;
		}
	}

	public static class Service {
		@VResource("store")
		Store byName;
		@VResource
		Store byType;
		@VResource("clock")
		Object clock;
		/**
		 * The builder is configured from "text." properties before it builds, and its result is
		 * injected here under the name "text".
		 */
		@VBuilderResource(value = TextBuilder.class, name = "text", propertisPackage = "text")
		StringBuilder text;
		int started;
		boolean stopped;

		@PostConstruct
		void start() {
			started++;
		}

		@PreDestroy
		void stop() {
			stopped = true;
		}
	}

	public static class Broken {
		@VResource("missing")
		Object missing;
	}

	@Test
	public void createsConfiguresInjectsStartsAndDestroys() {
		Map<String, String> properties = new HashMap<>();
		properties.put("store.url", "mem://1");
		properties.put("store.ignored", "changed");
		HatchFactoryResourceMgr mgr = new HatchFactoryResourceMgr(properties);
		// This property is set after construction but must still reach the builder during init.
		mgr.setProperty("text.seed", "built");
		Object clock = new Object();
		mgr.addResource("clock", clock);
		Store store = new Store();
		mgr.addCellObj(store);
		mgr.addCellClass(Service.class);
		mgr.init();

		Service service = mgr.getResource(Service.class);
		assertSame(store, mgr.getResource("store"));
		assertSame(store, service.byName);
		assertSame(store, service.byType);
		assertSame(clock, service.clock);
		assertEquals("built", service.text.toString());
		assertEquals("mem://1", store.url);
		assertEquals("kept", store.ignored);
		// Each hook must run once, though Store is reached by name, by type and as a registered
		// object.
		assertEquals(1, store.inits);
		assertEquals(1, service.started);
		assertEquals(Collections.singletonList(store), mgr.getResources(Store.class));

		List<String> names = new ArrayList<>();
		for (VStatusResource r : Collections.list(mgr.enumeration())) {
			assertEquals(VStatusResource.STATUS_ADULT, r.getStatus());
			names.add(r.getName());
		}
		assertTrue(names.containsAll(List.of("clock", "store", "text")));
		// There are four resources: the three named here plus the one from the registered Service
		// class.
		assertEquals(4, names.size());

		mgr.destory();
		assertTrue(store.destroyed);
		assertTrue(service.stopped);
	}

	@Test
	public void handlerHearsResourcesAndMaySwapOne() {
		Store swapped = new Store();
		List<String> heard = new ArrayList<>();
		VResourceHandler handler = new VResourceHandler() {
			public Object onResource(VResourceMgr resourceMgr, VStatusResource0 resource) {
				heard.add(resource.getName());
				// For "store" the handler swaps in another Store, which the assertions expect to
				// be injected, initialised and destroyed in place of the original.
				return "store".equals(resource.getName()) ? resource.setResource(swapped) : null;
			}

			public void onDestory(VResourceMgr resourceMgr) {
				heard.add("destory");
			}
		};
		HatchFactoryResourceMgr mgr = new HatchFactoryResourceMgr(handler, null, null);
		Store store = new Store();
		mgr.addCellObj(store);
		mgr.addCellClass(Service.class);
		mgr.addResource("clock", new Object());
		mgr.init();

		assertTrue(heard.contains("store"));
		assertSame(swapped, mgr.<Service>getResource(Service.class).byName);
		assertEquals(1, swapped.inits);
		assertEquals(0, store.inits);
		mgr.destory();
		assertEquals("destory", heard.get(heard.size() - 1));
		assertTrue(swapped.destroyed);
	}

	@Test
	public void missingDependencyFailsInitNamingTheResource() {
		HatchFactoryResourceMgr mgr = new HatchFactoryResourceMgr();
		// The class is registered under the name "broken", so init's failure message must name it
		// when the "missing" field cannot be resolved.
		mgr.addCellClass("broken", null, Broken.class);
		RuntimeException e = assertThrows(RuntimeException.class, mgr::init);
		assertTrue(e.getMessage().contains("broken"));
	}
}
