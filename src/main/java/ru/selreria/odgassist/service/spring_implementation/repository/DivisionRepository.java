/*
 * Spring Data JPA storage for divisions; findByName returns a list, empty when none match, because
 * nothing keeps names unique.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.selreria.odgassist.model.Division;

public interface DivisionRepository extends JpaRepository<Division, Long> {
    List<Division> findByName(String name);
}
