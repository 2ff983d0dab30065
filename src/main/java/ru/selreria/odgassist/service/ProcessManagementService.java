/*
 * Starts processes by building a ProcessInstance for a template and a user and saving it through
 * ProcessInstanceRepository.
 */
package ru.selreria.odgassist.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.selreria.odgassist.model.MasterUser;
import ru.selreria.odgassist.model.ProcessInstance;
import ru.selreria.odgassist.model.ProcessTemplate;
import ru.selreria.odgassist.service.spring_implementation.repository.ProcessInstanceRepository;

@Service
public class ProcessManagementService {
    private final ProcessInstanceRepository processInstanceRepository;

    @Autowired
    public ProcessManagementService(ProcessInstanceRepository processInstanceRepository) {
        this.processInstanceRepository = processInstanceRepository;
    }

    /**
     * Creates and stores a process instance of the template, started by the user.
     */
    public ProcessInstance startNewProcess(ProcessTemplate processTemplate, MasterUser masterUser) {
        // Returns what save gives back, which carries the generated id. Neither the template nor
        // the user is checked for null before saving.
        return processInstanceRepository.save(new ProcessInstance(processTemplate, masterUser));
    }
}
