/*
 * Spring Data JPA storage of process instances, which ProcessManagementService uses to save them.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.selreria.odgassist.model.ProcessInstance;

public interface ProcessInstanceRepository extends JpaRepository<ProcessInstance, Long> {
}
