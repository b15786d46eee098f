package eu.pelviria.praxis.client;

import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.events.ServerToClientEvent;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Workflow;
import eu.pelviria.praxis.core.workflow.WorkflowID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The local storage: a folder per workflow, holding the workflow and its results (a zip of the
 * outputs beside the result's status). It stores the results that the server sends and tells its
 * listeners.
 */
public class StorageManager implements ServerToClientEvent.ServerToClientEventListener {

	/**
	 * Receives the results stored; does nothing unless overridden.
	 */
	public static class StorageListenerAdapter {
		public void resultModified(WorkflowID workflowID, Result result) {
		}
	}

	private static final String WORKFLOW = "workflow", INFILES = "infiles/", RESULT = ".result",
			ZIP = ".zip";

	private final File folder;
	private final TreeMap<String, Workflow> workflows = new TreeMap<>();
	private final Map<WorkflowID, List<Result>> results = new HashMap<>();
	private final List<StorageListenerAdapter> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Read the workflows and results stored in a folder, made if missing.
	 */
	public StorageManager(File folder) {
		this.folder = folder;
		folder.mkdirs();
		for (File dir : folder.listFiles(File::isDirectory)) {
			try {
				Workflow wf = (Workflow) read(new File(dir, WORKFLOW));
				wf.setID(new WorkflowID(dir.getName()));
				workflows.put(dir.getName(), wf);
				List<Result> list = new ArrayList<>();
				File[] files = dir.listFiles((d, n) -> n.endsWith(RESULT));
				Arrays.sort(files);
				for (File f : files) {
					Result r = (Result) read(f);
					String name = f.getName().substring(0, f.getName().length() - RESULT.length());
					r.setName(name);
					r.setWorkflowID(wf.getID());
					r.setZipFile(new File(dir, name + ZIP));
					list.add(r);
				}
				results.put(wf.getID(), list);
			} catch (IOException | ClassNotFoundException e) {
				Log.log.log(Level.WARNING, "Cannot read the stored workflow " + dir, e);
			}
		}
	}

	/** @param l told of each result stored */
	public void addListener(StorageListenerAdapter l) {
		listeners.add(l);
	}

	/** @return the stored workflows, by name */
	public List<Workflow> getWorkflows() {
		return new ArrayList<>(workflows.values());
	}

	/** @return the stored workflow of that name, or null */
	public Workflow getWorkflow(String name) {
		return workflows.get(name);
	}

	/** @return the stored results of a workflow, oldest first */
	public List<Result> getResults(WorkflowID id) {
		return results.getOrDefault(id, new ArrayList<>());
	}

	/**
	 * Store a new empty workflow.
	 */
	public Workflow create(String name) throws IOException {
		return add(new Workflow(new WorkflowID(name)));
	}

	private Workflow add(Workflow wf) throws IOException {
		dir(wf).mkdirs();
		save(wf);
		workflows.put(wf.toString(), wf);
		results.put(wf.getID(), new ArrayList<>());
		return wf;
	}

	/**
	 * Write a workflow to its folder.
	 */
	public void save(Workflow wf) throws IOException {
		write(new File(dir(wf), WORKFLOW), wf);
	}

	/**
	 * Read a workflow back from its folder, forgetting the changes not saved.
	 * 
	 * @return the stored workflow, which replaces the given one
	 */
	public Workflow revert(Workflow wf) throws IOException, ClassNotFoundException {
		Workflow stored = (Workflow) read(new File(dir(wf), WORKFLOW));
		stored.setID(wf.getID());
		workflows.put(wf.toString(), stored);
		return stored;
	}

	/**
	 * Give a workflow and its results another name.
	 */
	public void rename(Workflow wf, String name) throws IOException {
		WorkflowID id = new WorkflowID(name);
		Files.move(dir(wf).toPath(), new File(folder, name).toPath());
		workflows.remove(wf.toString());
		List<Result> list = results.remove(wf.getID());
		wf.setID(id);
		workflows.put(name, wf);
		results.put(id, list);
		for (Result r : list) {
			r.setWorkflowID(id);
			r.setZipFile(new File(dir(wf), r.getName() + ZIP));
		}
		save(wf);
	}

	/**
	 * Delete a workflow and its results.
	 */
	public void delete(Workflow wf) throws IOException {
		for (File f : dir(wf).listFiles()) {
			if (f.isDirectory()) {
				for (File in : f.listFiles()) {
					Files.delete(in.toPath());
				}
			}
			Files.delete(f.toPath());
		}
		Files.delete(dir(wf).toPath());
		workflows.remove(wf.toString());
		results.remove(wf.getID());
	}

	/**
	 * Store a closed result and its zip, then tell the listeners.
	 */
	public void storeResult(Result r, byte[] zip) throws IOException {
		File dir = new File(folder, r.workflowID().name());
		String base = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(new Date());
		String name = base;
		for (int i = 2; new File(dir, name + RESULT).exists(); i++) {
			name = base + " " + i;
		}
		Files.write(new File(dir, name + ZIP).toPath(), zip);
		write(new File(dir, name + RESULT), r);
		r.setName(name);
		r.setZipFile(new File(dir, name + ZIP));
		results.computeIfAbsent(r.workflowID(), k -> new ArrayList<>()).add(r);
		for (StorageListenerAdapter l : listeners) {
			l.resultModified(r.workflowID(), r);
		}
	}

	/**
	 * Give a result another name.
	 */
	public void renameResult(Result r, String name) throws IOException {
		File dir = r.zipFile().getParentFile();
		Files.move(new File(dir, r.getName() + RESULT).toPath(), new File(dir, name + RESULT).toPath());
		Files.move(r.zipFile().toPath(), new File(dir, name + ZIP).toPath());
		r.setName(name);
		r.setZipFile(new File(dir, name + ZIP));
	}

	/**
	 * Delete a result and its zip.
	 */
	public void deleteResult(Result r) throws IOException {
		Files.delete(new File(r.zipFile().getParentFile(), r.getName() + RESULT).toPath());
		Files.delete(r.zipFile().toPath());
		r.setZipFile(null);
		getResults(r.workflowID()).remove(r);
	}

	/**
	 * Write a workflow into an archive that {@link #importWorkflow(File, String)} reads.
	 * 
	 * @param infiles whether the files of its data sources go into the archive
	 */
	public void exportWorkflow(Workflow wf, File archive, boolean infiles) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
			zip.putNextEntry(new ZipEntry(WORKFLOW));
			serialize(zip, wf);
			for (Workflow.Node n : infiles ? wf.nodes : new ArrayList<Workflow.Node>()) {
				if (n instanceof Workflow.DataSource) {
					zip.putNextEntry(new ZipEntry(INFILES + n.name));
					Files.copy(((Workflow.DataSource) n).file.toPath(), zip);
				}
			}
		}
	}

	/**
	 * Store the workflow of an archive; the data source files that it holds are stored in the
	 * workflow's folder.
	 * 
	 * @param name the name to store it under, or null for the name in the archive
	 * @return the stored workflow, or null when the name is taken
	 */
	public Workflow importWorkflow(File archive, String name) throws IOException, ClassNotFoundException {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
			zip.getNextEntry();
			Workflow wf = (Workflow) new ObjectInputStream(zip).readObject();
			wf.setID(new WorkflowID(name == null ? wf.toString() : name));
			if (workflows.containsKey(wf.toString())) {
				return null;
			}
			add(wf);
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				Workflow.DataSource ds = (Workflow.DataSource) wf.node(e.getName().substring(INFILES.length()));
				ds.file = new File(dir(wf), e.getName());
				ds.file.getParentFile().mkdirs();
				Files.copy(zip, ds.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			save(wf);
			return wf;
		}
	}

	/**
	 * Store the results that the server sends.
	 */
	@Override
	public void receivedExecutionResults(ServerToClientEvent event) {
		Object[] data = (Object[]) event.data;
		try {
			storeResult((Result) data[0], (byte[]) data[1]);
		} catch (IOException e) {
			Log.log.log(Level.WARNING, "Cannot store the result of " + event.workflowID, e);
		}
	}

	private File dir(Workflow wf) {
		return new File(folder, wf.toString());
	}

	private static Object read(File f) throws IOException, ClassNotFoundException {
		try (InputStream in = new FileInputStream(f)) {
			return new ObjectInputStream(in).readObject();
		}
	}

	private static void write(File f, Object o) throws IOException {
		try (OutputStream out = new FileOutputStream(f)) {
			serialize(out, o);
		}
	}

	private static void serialize(OutputStream out, Object o) throws IOException {
		ObjectOutputStream s = new ObjectOutputStream(out);
		s.writeObject(o);
		s.flush();
	}
}
